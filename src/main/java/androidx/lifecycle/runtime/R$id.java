/*
 * Holds the int identifier view_tree_lifecycle_owner as an id resource.
 */
package androidx.lifecycle.runtime;

public final class R$id {
  public static int view_tree_lifecycle_owner = 2131362739;
}
