/*
 * Copies the name and type from each CipherContext2 in a list into two arrays that share the same
 * index order.
 */
package app.text;

public class ParameterInfo {
  public String[] names = null;
  public String[] types = null;

  public ParameterInfo(CloneableList2 vector) {
    // For an empty list both arrays stay null rather than becoming empty arrays.
    if (vector.size() == 0) {
      return;
    }

    names = new String[vector.size()];
    types = new String[vector.size()];

    for (int n = 0; n < vector.size(); n++) {
      names[n] = ((CipherContext2) vector.get(n)).state.nameRef.getName();
      types[n] = ((CipherContext2) vector.get(n)).state.typeRef.getType();
    }
  }
}
