/*
 * Tree node holding one public boolean flag, false at first.
 */
package unnamed;

public final class FlagData extends TreeNode {
 public boolean flag = false;
 
 public FlagData() {
 }
 
}
