/*
 * Tests ClusteringPanel on the four-leaf tree from tree(), checking the node structure, the
 * painted pixels, the text drawing from print, the SVG from save, and the table that dumpHC writes
 * to standard output. In the merge rows, 0 to 3 name the leaves and 4 and 5 name the first two
 * rows, so row 2 joins both pairs under the root.
 */
package mlab.util;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClusteringPanelTest
{
	/** a and b merge at 1, c and d at 2, and the two branches at 4. */
	static ClusteringPanel tree()
	{
		ClusteringPanel panel = new ClusteringPanel();
		panel.update(new int[][] {{0, 1}, {2, 3}, {4, 5}}, new double[] {1, 2, 4}, new String[] {"a", "b", "c", "d"});
		return panel;
	}

	@Test
	void buildsAndPaintsTheTree()
	{
		ClusteringPanel panel = tree();
		assertEquals(4.0, panel.getRoot().height);
		assertEquals("b", panel.getRoot().children[0].children[1].label);
		assertEquals("c", panel.getRoot().children[1].children[0].label);
		panel.setSize(400, 300);
		BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		panel.paintComponent(image.createGraphics());
		// the root's stub, level with the root, which sits halfway between its branches
		int y = panel.getRoot().y;
		// The pixel just left of the root's x, on the root's row, must be black, because the stub
		// runs there.
		assertEquals(0, image.getRGB(panel.getRoot().x - 1, y) & 0xffffff);
		assertEquals(y, (panel.getRoot().children[0].y + panel.getRoot().children[1].y) / 2);
	}

	@Test
	void printsTheTreeAsText()
	{
		// Leaves sit on even lines and joins on the odd lines between them; a join's column grows
		// with its height, 19, 39 and 78 for heights 1, 2 and 4.
		assertArrayEquals(new String[] {
			"a" + "\u2500".repeat(18) + "\u2510",
			" ".repeat(19) + "\u251c" + "\u2500".repeat(58) + "\u2510",
			"b" + "\u2500".repeat(18) + "\u2518" + " ".repeat(58) + "\u2502",
			" ".repeat(78) + "\u251c",
			"c" + "\u2500".repeat(38) + "\u2510" + " ".repeat(38) + "\u2502",
			" ".repeat(39) + "\u251c" + "\u2500".repeat(38) + "\u2518",
			"d" + "\u2500".repeat(38) + "\u2518"}, tree().print());
	}

	@Test
	void savesTheTreeAsSvg(@TempDir Path dir) throws IOException
	{
		File file = dir.resolve("tree.svg").toFile();
		tree().save(file);
		String svg = Files.readString(file.toPath());
		for (String label : new String[] {"a", "b", "c", "d"})
			assertTrue(svg.contains(">" + label + "</text>"));
		// one line for each branch and the root's stub, all drawn
		assertEquals(4, svg.split("<polyline fill=\"none\" stroke=\"black\"").length - 1);
		assertTrue(svg.contains("points=\"16,352 0,352\""));
	}

	@Test
	void printsTheClusteringTable()
	{
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Output is captured by swapping System.out, and the finally block puts it back even if
		// dumpHC throws.
		System.setOut(new PrintStream(printed, true));
		try {
			tree().dumpHC(new int[] {2, 2, 4});
		} finally {
			System.setOut(out);
		}
		String[] lines = printed.toString().split("\n");
		assertEquals(7, lines.length);
		// A row that merges earlier rows shows them in brackets, and its last column matches that
		// row's entry in the array passed to dumpHC.
		assertEquals("     0|     a|     b|1.00000000|     2", lines[3]);
		assertEquals("     2|   [0]|   [1]|4.00000000|     4", lines[5]);
	}
}
