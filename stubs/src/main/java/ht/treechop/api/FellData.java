// Stand-in for TreeChop's fell data: the felled tree and whether its leaves break too.
package ht.treechop.api;

public class FellData {
    private final TreeData tree;
    private boolean breakLeaves = true;

    public FellData(TreeData tree) {
        this.tree = tree;
    }

    public void setBreakLeaves(boolean breakLeaves) { this.breakLeaves = breakLeaves; }
}
