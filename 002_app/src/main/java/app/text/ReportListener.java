/*
 * Declares two report callbacks on top of SslListener2, each taking strings and a boolean flag
 * array.
 */
package app.text;

public interface ReportListener extends SslListener2 {
  void reportDetailed(String text1, String text2, String text3, String text4, String text5, String text6, String text7, String text8, String text9, boolean[] flags);

  void reportBasic(String text1, String text2, String text3, boolean enabled, boolean[] flags);
}
