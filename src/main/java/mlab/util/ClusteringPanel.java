/*
 * Turns a hierarchical-clustering merge table into a tree of TreeNode objects and renders it as a
 * dendrogram on screen, as box-drawing text from print, or as an SVG file from save. update must
 * run first: it stores the table, heights and leaf labels, builds the branch nodes and finds the
 * root that every renderer reads. Each table row lists a branch's children, where values below the
 * leaf count are leaf indices and larger values are branch indices offset by the leaf count. The
 * renderers walk the tree in post-order, placing leaves one after another and each branch from its
 * height and its first and last child's positions.
 */
package mlab.util;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.io.File;
import java.io.PrintWriter;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.swing.JPanel;
import javax.swing.UIManager;

public class ClusteringPanel extends JPanel {
    String[] labels;
    /**
     * Row i lists the children of branch i, and heights[i] is that branch's merge height.
     */
    int[][] tree;
    double[] heights;
    int totalLeaves;
    /**
     * Cache of built branch nodes by branch index, so a branch referenced as a child is built once
     * and shared rather than duplicated.
     */
    TreeNode[] branches;
    TreeNode root;
    double maxHeight;
    double minHeight;

    class TreeNode {
	/**
	 * Leaves carry an id and a label; branches keep id -1 and a null label, and label != null is
	 * the test the rest of the code uses to tell them apart.
	 */
	int id = -1;
	String label = null;
	double height = 0.0;
	TreeNode upper = null;
	TreeNode[] children = null;
	int numLeaves = 0;
	/**
	 * Layout position written by whichever renderer ran last; children's positions must be set
	 * before their parent reads them, which the post-order traversal ensures.
	 */
	int x;
	int y;

	private TreeNode(int id, String lbl) {
	    this.id = id;
	    this.label = lbl;
	    this.height = 0.0;
	    this.numLeaves = 1;
	}

	/**
	 * Builds a branch and, recursively, any child branch not yet cached; a child value of
	 * totalLeaves+3, for example, refers to branch 3. Leaf children are created fresh, and every
	 * child's upper link is set to this node.
	 */
	private TreeNode(int branchIndex) {
	    this.height = heights[branchIndex];
	    children = new TreeNode[tree[branchIndex].length];
	    for (int i = 0; i < children.length; i++) {
		int cidx = tree[branchIndex][i];
		if (cidx < totalLeaves) {
		    // a leaf
		    children[i] = new TreeNode(cidx, labels[cidx]);
		} else {
		    cidx -= totalLeaves;
		    TreeNode child = branches[cidx];
		    if (child == null) {
			child = branches[cidx] = new TreeNode(cidx);
		    }
		    children[i] = child;
		}
		children[i].upper = this;
	    }
	}

	/**
	 * Depth-first walk calling pre before and post after the children; either callback may be
	 * null.
	 */
	private void traverse(Consumer<TreeNode> pre, Consumer<TreeNode> post) {
	    if (pre != null) {
		pre.accept(this);
	    }
	    if (children != null) {
		for (TreeNode child: children) {
		    child.traverse(pre, post);
		}
	    }
	    if (post != null) {
		post.accept(this);
	    }
	}

	void dump() {
	    traverse(node -> {
		    if (node.label != null) {
			System.err.println("label="+node.label);
		    }
		}, null);
	}

	void countLeaves() {
	    // Leaves start at 1 and return at once; a branch starts at 0 and sums its children, after
	    // which a repeat call returns early instead of adding the counts again.
	    if (numLeaves > 0) return;

	    for (int i = 0; i < children.length; i++) {
		children[i].countLeaves();
		numLeaves += children[i].numLeaves;
	    }
	}

	void countTree() {
	    // Counters sit in an array because the lambda can only capture effectively final locals;
	    // index 0 counts branches, index 1 leaves.
	    int[] nodes = { 0, 0 };
	    traverse(node -> {
		    if (node.label != null) {
			nodes[1]++;
		    } else {
			nodes[0]++;
		    }
		}, null);
	    System.err.printf("branches=%d, leaves=%d\n", nodes[0], nodes[1]);
	}

	/**
	 * Counts links up to the root, so the root returns 0, which the renderers use to draw its
	 * extra tick.
	 */
	private int getDepth() {
	    int i = 0;
	    TreeNode u = upper;
	    while (u != null) {
		u = u.upper;
		i++;
	    }
	    return i;
	}
    }

    public TreeNode getRoot() {
	return root;
    }

    /**
     * Pads with filler up to offset before setting, so writing 'c' at offset 4 of "ab" with '-'
     * gives "ab--c".
     */
    static void setCharAt(StringBuilder sb, int offset, char c, char filler) {
	for (int i = sb.length(); i <= offset; i++) {
	    sb.append(filler);
	}
	sb.setCharAt(offset, c);
    }

    public String[] print() {
	// Leaves go on every second row, so n leaves need 2n-1 rows with connector rows between them.
	StringBuilder[] lines = new StringBuilder[totalLeaves*2-1];

	for (int i = 0; i < lines.length; i++) {
	    lines[i] = new StringBuilder(80);
	}

	int maxLabelLength = 0;
	for (int i = 0; i < totalLeaves; i++) {
	    if (maxLabelLength < labels[i].length()) {
		maxLabelLength = labels[i].length();
	    }
	}
	// Builds a right-aligning format such as %5s when the longest label has five characters.
	String labelFormat = String.format("%%%ds", maxLabelLength);

	// find the length of the shortest branch in the tree
	double[] shortest = {Double.MAX_VALUE};
	root.traverse(n -> { if (n.children != null) {
		    for (TreeNode child: n.children) {
			shortest[0] = Math.min(shortest[0], n.height-child.height);
		    }
		}}, null);
	// Maps the root's height onto the columns left of 79 after the labels; a longest label of 9
	// and root height 2.0 give 35 columns per height unit.
	double scale = (79-maxLabelLength)/root.height;

	int[] row = { 0 };
	int[] minx = { maxLabelLength };
	root.traverse(null,
		      n -> {
			  if (n.label != null) {
			      // leaf
			      lines[row[0]].append(String.format(labelFormat,
								 n.label));
			      // x is the first column after the right-aligned labels, where connectors from
			      // this leaf begin.
			      n.x = minx[0];
			      n.y = row[0];
			      row[0] += 2;
			  } else {
			      // internal node
			      n.x = minx[0] + (int)(n.height*scale)-1;
			      TreeNode first = n.children[0];
			      TreeNode last = n.children[n.children.length-1];
			      // Keeps the connector at least two columns right of both outer children so small
			      // height gaps still show a horizontal stub.
			      n.x = Math.max(n.x, Math.max(first.x+2, last.x+2));
			      // The first child's row gets a corner at column x, with horizontal bars filling
			      // from the row's current end; rows between get a vertical bar, and the last
			      // child's row gets the closing corner.
			      setCharAt(lines[first.y], n.x, '\u2510', '\u2500');
			      for (int yy = first.y+1; yy < last.y; yy++) {
				  setCharAt(lines[yy], n.x, '\u2502', ' ');
			      }
			      setCharAt(lines[last.y], n.x, '\u2518', '\u2500');
			      // The branch row is the midpoint of its outer children (row 1 for leaves on rows
			      // 0 and 2), where a tee marks the join for the parent's connector.
			      n.y = (first.y + last.y)/2;
			      lines[n.y].setCharAt(n.x, '\u251c');
			  }
		      });
	// Convert to string
	return Stream.of(lines)
	    .map(sb -> sb.toString())
	    .toArray(String[]::new);
    }

    @Override
    public void paintComponent(Graphics g) {
	int width = getWidth();
	int height = getHeight();

	Graphics2D g2 = (Graphics2D) g;
	g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
			    RenderingHints.VALUE_ANTIALIAS_ON);
	g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
			    RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
	g2.setColor(Color.WHITE);
	g2.fillRect(0, 0, width, height);

	g2.setColor(Color.BLACK);

	Font font = UIManager.getFont("Label.font");
	float fontSize = font.getSize2D();
	FontMetrics fm = g2.getFontMetrics(font);
	// Each label gets two line heights plus one spare overall, so the font is scaled until ascent
	// plus descent match height/(2n+1): 20 labels in 410 pixels give 10-pixel lines.
	float fontHeight = (float)(height*1.0/(labels.length*2+1));
	font = font.deriveFont(fontSize*fontHeight/(fm.getAscent()+fm.getDescent()));
	fm = g2.getFontMetrics(font);
	int ascent = fm.getAscent();
	int descent = fm.getDescent();
	g2.setFont(font);

	// Right alignment
	int maxLabelWidth = 0;
	for (int i = 0; i < labels.length; i++) {
	    int w = fm.stringWidth(labels[i]);
	    maxLabelWidth = Math.max(maxLabelWidth, w);
	}

	int[] y = { ascent+descent };
	// Labels sit at the right with a 20-pixel gap after them, and the tree grows leftward from
	// their left edge.
	int maxx = width-maxLabelWidth-20;
	int hbar = (int)((maxx-20)*0.02);
	// The root's height maps to maxx-20-hbar pixels, so an unclamped root sits at x=20+hbar and
	// its tick ends at x=20.
	double scale = (maxx-20-hbar)*1.0/root.height;
	root.traverse(null,
		      n -> {
			  if (n.label != null) {
			      g2.drawString(n.label, maxx, y[0]+ascent);
			      n.x = maxx;
			      n.y = y[0]+(ascent+descent)/2;
			      y[0] += (ascent+descent)*2;
			  } else {
			      n.x = maxx - (int)(n.height*scale);
			      TreeNode first = n.children[0];
			      TreeNode last = n.children[n.children.length-1];
			      // Keeps each branch at least hbar pixels left of both outer children even when
			      // heights are equal or close.
			      n.x = Math.min(n.x, Math.min(first.x-hbar,
							   last.x-hbar));
			      g2.drawLine(first.x, first.y,
					  n.x, first.y);
			      g2.drawLine(n.x, first.y,
					  n.x, last.y);
			      g2.drawLine(last.x, last.y,
					  n.x, last.y);
			      n.y = (first.y + last.y)/2;
			      if (n.getDepth() == 0) {
				  g2.drawLine(n.x, n.y, n.x-hbar, n.y);  // tick
			      }
			  }
		      });
    }

    public void update(int[][] tree, double[] heights, String[] labels) {
	this.tree = tree;
	this.heights = heights;
	this.labels = labels;
	// Debug print of each row's first two children and height, so every row needs at least two
	// entries.
	for (int i = 0; i < tree.length; i++) {
	    System.err.printf("%d\t%d\t%s\n", tree[i][0], tree[i][1], heights[i]);
	}

	totalLeaves = labels.length;
	branches = new TreeNode[tree.length];

	maxHeight = 0;
	minHeight = Double.MAX_VALUE;
	for (int i = 0; i < tree.length; i++) {
	    if (maxHeight < heights[i]) { maxHeight = heights[i]; }
	    if (minHeight > heights[i]) { minHeight = heights[i]; }
	    // Build branches not already created as a child of another branch
	    if (branches[i] == null) {
		// Branches already built as a descendant of an earlier row are skipped, so each index ends
		// up with one shared node.
		branches[i] = new TreeNode(i);
	    }
	}

	// root node
	root = branches[tree.length-1];
	// Starts from the last row and follows upper links, so the root is found even if the last row
	// is not the final merge.
	while (root.upper != null) {
	    root = root.upper;
	}

	repaint();
    }

    /**
       dump clustering result in a human readable format
       @param widths number of items below each branch
    */
    public void dumpHC(int[] widths) {
	// Children print as their leaf label or as a bracketed branch index, for example [2] for the
	// table value nItems+2; widths needs one entry per row.
	int nItems = labels.length;
	System.out.println("------+------+ -----+----------+------");
	System.out.println("branch|child0|child1|  height  |#items");
	System.out.println("------+------+ -----+----------+------");
	for (int i = 0; i < tree.length; i++) {
	    System.out.printf("%6d|%6s|%6s|%7.8f|%6d\n",
                              i,
                              tree[i][0] < nItems?
                              labels[tree[i][0]]:
                              String.format("[%d]", tree[i][0]-nItems),
                              tree[i][1] < nItems?
                              labels[tree[i][1]]:
                              String.format("[%d]", tree[i][1]-nItems),
                              heights[i],
                              widths[i]);
	}
	System.out.println("------+------+ -----+----------+------");
    }

    public void save(File file) {
	try {
	    PrintWriter pr = new PrintWriter(file);
    
	    // Output SVG code for generating chart
	    int height = 800;
	    int width = 800;

	    pr.print("<svg version=\"1.1\"\n");
	    pr.print("  xmlns=\"http://www.w3.org/2000/svg\"\n");
	    pr.printf("  width=\"%d\" height=\"%d\">\n", width, height);

	    // Same spacing rule as on screen in whole pixels: 10 labels give 800/21, truncated to 38,
	    // per line.
	    int fontHeight = (int)(height*1.0/(labels.length*2+1));

	    int[] y = { fontHeight };
	    int maxx = (int)(width*0.9);
	    int tick = (int)(width*0.02);
	    // maxx is 720 and tick 16, so an unclamped root lands at x=16 and its tick runs to x=0.
	    double scale = (maxx-tick)*1.0/root.height;
	    root.traverse(null,
			  n -> {
			      if (n.label != null) {
				  pr.printf("<text x=\"%d\" y=\"%d\"" +
					    " font-size=\"%d\">",
					    maxx, y[0]+fontHeight/2, fontHeight);
				  // Escaping & and < keeps label text from being read as XML markup.
				  pr.print(n.label.replace("&", "&amp;").replace("<", "&lt;"));
				  pr.print("</text>\n");
				  n.x = maxx;
				  // The leaf's connector y is half a line above the text's baseline, near the
				  // middle of the label.
				  n.y = y[0];
				  y[0] += fontHeight*2;
			      } else {
				  n.x = maxx - (int)(n.height*scale);
				  TreeNode first = n.children[0];
				  TreeNode last = n.children[n.children.length-1];
				  n.x = Math.min(n.x, Math.min(first.x-tick,
							       last.x-tick));
				  pr.print("<polyline fill=\"none\" stroke=\"black\"");
				  pr.printf(" points=\"%d,%d %d,%d %d,%d %d,%d\"/>\n",
					    first.x, first.y,
					    n.x, first.y,
					    n.x, last.y,
					    last.x, last.y
					    );
				  n.y = (first.y + last.y)/2;
				  if (n.getDepth() == 0) {
				      pr.print("<polyline fill=\"none\" stroke=\"black\"");
				      pr.printf(" points=\"%d,%d %d,%d\"/>\n",
						n.x, n.y, n.x-tick, n.y);  // tick
				  }
			      }
			  });
	    pr.print("</svg>\n");
	    pr.close();
	} catch (Exception ex) {
	    ex.printStackTrace();
	}
    }
}
