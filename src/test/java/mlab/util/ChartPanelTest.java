/*
 * Tests ChartPanel by writing a small CSV to a temporary folder, building an Observation from it
 * and selecting groups 0 and 2 with update. The painted pixels and the saved SVG text are then
 * checked. Painting goes into a 400 by 300 image after setSize. Pixels are matched against each
 * group's colour as band blends it over white. The SVG checks count polygon and polyline tags and
 * look for tick labels and colour strings. A last case with only negative values checks that
 * saving and painting finish, and that the mean lands where expected.
 */
package mlab.util;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChartPanelTest
{
	/**
	 * JUnit gives each test a fresh folder, so both tests can write groups.csv without clashing.
	 */
	@TempDir
	Path dir;

	/** Three groups of two items whose bands lie apart, all selected but group 1. */
	ChartPanel chart() throws IOException
	{
		File file = Files.write(dir.resolve("groups.csv"), String.join("\n",
			",g0,,g1,,g2,",
			"1,6,8,20,22,30,32",
			"2,7,9,21,23,31,33",
			"3,8,10,22,24,32,34").getBytes()).toFile();
		ChartPanel chart = new ChartPanel(new Observation(file, 3, null));
		chart.update(Set.of(0, 2));
		return chart;
	}

	/** Counts the pixels that lie within a few steps of the colour in every channel. */
	static int count(BufferedImage image, int rgb)
	{
		int n = 0;
		for (int x = 0; x < image.getWidth(); x++)
			for (int y = 0; y < image.getHeight(); y++) {
				int p = image.getRGB(x, y);
				// Each channel must differ by less than 4, so small rounding differences in
				// blending still match.
				if (Math.abs((p >> 16 & 255) - (rgb >> 16 & 255)) < 4 && Math.abs((p >> 8 & 255) - (rgb >> 8 & 255)) < 4
					&& Math.abs((p & 255) - (rgb & 255)) < 4)
					n++;
			}
		return n;
	}

	/** A band's colour over white. */
	static int band(int rgb)
	{
		int blended = 0;
		for (int shift = 0; shift < 24; shift += 8)
			blended |= Math.round(255 + ((rgb >> shift & 255) - 255) * 0x60 / 255f) << shift;
		return blended;
	}

	@Test
	void paintsTheSelectedGroupsOnly() throws IOException
	{
		ChartPanel chart = chart();
		chart.setSize(400, 300);
		BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		chart.paintComponent(image.createGraphics());
		assertTrue(count(image, band(ChartPanel.colors[0])) > 0);
		assertTrue(count(image, band(ChartPanel.colors[2])) > 0);
		assertEquals(0, count(image, band(ChartPanel.colors[1])));
		assertTrue(count(image, 0x000000) > 0, "tick labels");
	}

	@Test
	void savesOneBandAndOneLinePerSelectedGroup() throws IOException
	{
		File file = dir.resolve("chart.svg").toFile();
		chart().save(file);
		String svg = Files.readString(file.toPath());
		// Splitting on a tag gives one more piece than there are tags, hence the minus one.
		assertEquals(2, svg.split("<polygon").length - 1);
		assertEquals(2, svg.split("<polyline").length - 1);
		assertTrue(svg.contains("fill=\"#54823f\"") && svg.contains("stroke=\"#bf8f00\""));
		assertFalse(svg.contains("2475b5"));
		// ticks of 5 from the first one above the lowest band edge, 5.59
		assertTrue(svg.contains(">10.0</text>") && svg.contains(">30.0</text>"));
	}

	@Test
	void drawsDataBelowZeroWithLabelsAtTheirValues() throws IOException
	{
		File csv = Files.write(dir.resolve("below.csv"), String.join("\n",
			",g0,", "1,-10,-10", "2,-20,-20", "3,-30,-30").getBytes()).toFile();
		ChartPanel chart = new ChartPanel(new Observation(csv, 1, null));
		chart.update(Set.of(0));
		File file = dir.resolve("below.svg").toFile();
		// The call runs on another thread and fails after ten seconds, so a save that never
		// returns fails the test instead of stalling it.
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> chart.save(file));
		String svg = Files.readString(file.toPath());
		// the mean -20 lies half way up the 720 px that span -30 to -10 above the bottom edge
		assertTrue(svg.contains("\n298,440") && svg.contains("y=\"440\" font-size=\"20\">-20.0</text>"));
		chart.setSize(400, 300);
		BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> chart.paintComponent(image.createGraphics()));
		assertTrue(count(image, 0x000000) > 0, "tick labels");
	}
}
