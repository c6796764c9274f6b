/*
 * Declares PaddingStage as a subclass that adds nothing to SuffixStage, so it behaves exactly like
 * SuffixStage.
 */
package app.text;

public class PaddingStage extends SuffixStage {}
