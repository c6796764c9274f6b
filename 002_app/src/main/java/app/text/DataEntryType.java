package app.text;

public enum DataEntryType {
    INVALID, TEXT, SINGLE_SELECT, MULTI_SELECT, OOB, HTML
}
