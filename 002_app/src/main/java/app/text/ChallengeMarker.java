/*
 * Declares no methods, so implementing it adds no behaviour.
 */
package app.text;

public interface ChallengeMarker {}
