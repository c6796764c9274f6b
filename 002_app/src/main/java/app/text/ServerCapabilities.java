/*
 * Collects a server's capability values in nine text buffers, each read back as a String by a
 * matching getter. addReplyLine is the only method here that writes to a buffer, and it only ever
 * adds to helpLines, keeping entries comma-separated.
 */
package app.text;

public class ServerCapabilities extends BaseCredential {
  public TextBuffer greeting = new TextBuffer();
  public TextBuffer extensions = new TextBuffer();
  public TextBuffer authMethods = new TextBuffer();
  public TextBuffer sizeLimit = new TextBuffer();
  public TextBuffer startTls = new TextBuffer();
  public TextBuffer pipelining = new TextBuffer();
  public TextBuffer eightBitMime = new TextBuffer();
  public TextBuffer dsn = new TextBuffer();
  public TextBuffer helpLines = new TextBuffer();

  public String getGreeting() {
    return greeting.getText();
  }

  public String getExtensions() {
    return extensions.getText();
  }

  public String getAuthMethods() {
    return authMethods.getText();
  }

  public String getSizeLimit() {
    return sizeLimit.getText();
  }

  public String getStartTls() {
    return startTls.getText();
  }

  public String getPipelining() {
    return pipelining.getText();
  }

  public String getEightBitMime() {
    return eightBitMime.getText();
  }

  public String getDsn() {
    return dsn.getText();
  }

  public String getHelpLines() {
    return helpLines.getText();
  }

  /**
   * Returns 0 when the line is kept and -1 when its parsed status is out of range, in which case
   * nothing is appended.
   */
  public int addReplyLine(String line) {
    int status = HeaderEncoder.parseIntOrThrow(line);
    // Accepted statuses are 1 to 4 and 80 to 99: a line parsing to 3 or 85 is kept, and one
    // parsing to 0, 50 or 100 is refused.
    if((status < 1 || status > 4) && (status < 80 || status > 99)) return -1;
    // The comma goes before every entry but the first, so lines "2" then "81" give "2,81".
    if(helpLines.length() > 0) helpLines.append(',');
    helpLines.append(line);
    return 0;
  }
}
