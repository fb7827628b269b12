/*
 * Summarizes an Observation's value table as per-group means and standard deviations, then draws
 * them as a line chart with shaded plus-or-minus one SD bands, either on screen in paintComponent
 * or as an 800 by 800 SVG file in save. The constructor computes the statistics and the overall
 * vertical range once, and update records which group indices to show and triggers a repaint.
 * paintComponent and save repeat the same tick-choosing steps and the same band outline, so a
 * change to one usually needs the matching change in the other. Both read the groups set, so
 * update must be called before the panel is painted or saved.
 */
package mlab.util;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.UIManager;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

public class ChartPanel extends JPanel {
    /**
     * One RGB value per displayable group; the index here is the group index that the groups set
     * selects, so at most five groups can be drawn.
     */
    static int[] colors = {
        0x54823f,
        0x2475b5,
        0xbf8f00,
        0xc65911,
        0x595959
    };
    static Color[] foreground = new Color[colors.length];
    static Color[] background = new Color[colors.length];

    static {
	for (int i = 0; i < colors.length; i++) {
	    foreground[i] = new Color(colors[i]);
	    // Adding 0x60000000 puts 0x60 (96 of 255) in the alpha byte, so bands are about 38% opaque
	    // and overlapping bands stay visible.
	    background[i] = new Color(0x60000000 + colors[i], true);
	}
    }

    Observation observation;
    int nValues;
    /**
     * Indexed [group][value position]; filled once by the constructor and read by both renderers.
     */
    double[][] means;
    double[][] sds;
    /**
     * Lowest mean minus SD and highest mean plus SD over all groups and positions; together they
     * set the vertical scale and the tick range.
     */
    double totalmin;
    double totalmax;
    Set<Integer> groups;

    public ChartPanel(Observation ob) {
	observation = ob;
	int nGroups = observation.getNumGroups();

	double[][] values = ob.getValues();
	// The column count of the first row is taken as the series length for every group.
	nValues = values[0].length;
	// Rows are read as contiguous blocks, one per group: with 12 rows and 3 groups, rows 0-3 are
	// group 0, 4-7 group 1 and 8-11 group 2; rows past nGroups*itemsPerGroup are left out by the
	// integer division.
	int itemsPerGroup = values.length/nGroups;

	means = new double[nGroups][nValues];
	sds = new double[nGroups][nValues];

	System.err.printf("nValues=%d nGroups=%d\n", nValues, nGroups);

	totalmax = -Double.MAX_VALUE;
	DescriptiveStatistics ds = new DescriptiveStatistics();
	totalmin = Double.MAX_VALUE;
	for (int i = 0; i < nValues; i++) {
	    for (int j = 0; j < nGroups; j++) {
		// The one statistics object is reused, so it must be cleared before each group's column or
		// earlier values would mix into the mean.
		ds.clear();
		for (int k = 0; k < itemsPerGroup; k++) {
		    ds.addValue(values[j*itemsPerGroup+k][i]);
		}
		means[j][i] = ds.getMean();
		sds[j][i] = ds.getStandardDeviation();
		totalmin = Math.min(totalmin, means[j][i]-sds[j][i]);
		totalmax = Math.max(totalmax, means[j][i]+sds[j][i]);
	    }
	}
    }

    /**
     * Group indices in the set index means and the color arrays, so each must be below both the
     * group count and five.
     */
    public void update(Set<Integer> groups) {
	this.groups = groups;
	repaint();
    }

    @Override
    public void paintComponent(Graphics g) {
	Graphics2D g2 = (Graphics2D)g;
	int width = getWidth();
	int height = getHeight();

	g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
			    RenderingHints.VALUE_ANTIALIAS_ON);
	g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
			    RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
	g2.setColor(Color.WHITE);
	g2.fillRect(0, 0, width, height);

	g2.setColor(Color.BLACK);

	// 90% of the height spans totalmin to totalmax, and totalmin sits at 0.95*height, leaving a 5%
	// margin at top and bottom.
	double yscale = height*0.9/(totalmax-totalmin);

	// Choose a tick scale
	double tick;
	// The tick starts as a power of ten near the data's magnitude, totalmax or, for data below
	// zero, -totalmin. A magnitude of 0.03 gives mul 100 and tick 0.001, and 250 gives div 0.001
	// and tick 100.
	double magnitude = Math.max(totalmax, -totalmin);
	if (magnitude < 1) {
	    double mul = 10;
	    while (magnitude*mul < 1) {
		mul *= 10.0;
	    }
	    tick = 0.1/mul;
	} else {
	    double div = 0.1;
	    while (magnitude*div > 1) {
		div /= 10;
	    }
	    tick = 0.1/div;
	}
	// Halving ensures at least four tick steps across the range: a range of 0 to 250 starts with
	// tick 100 (2.5 steps) and ends at 50, giving labels 0, 50, 100, 150 and 200.
	while ((totalmax-totalmin)/tick < 4.0) {
	    tick /= 2.0;
	}

	// Label ticks on y-axis
	Font font = UIManager.getFont("Label.font")
	    .deriveFont(height/40f);
	g2.setFont(font);
	FontMetrics fm = g2.getFontMetrics();
	int labelWidth = 0;
	// Labels start at the first multiple of tick at or above totalmin, and the widest becomes
	// labelWidth, so labels are drawn at x=0 before the plot area's left edge is known.
	for (double v = Math.ceil(totalmin/tick)*tick; v < totalmax; v += tick) {
	    String label = String.format("%s", v);
	    labelWidth = Math.max(labelWidth, fm.stringWidth(label));
	    g2.drawString(label, 0,
			  (int)(height*0.95-(v-totalmin)*yscale));
	}

	// xscale depends on labelWidth
	double xscale = (width-labelWidth)*1.0/nValues;

	// Plot background areas
	for (int i = 0; i < colors.length; i++) {
	    // Each visible group gets one closed polygon traced along the lower edge (mean minus SD)
	    // left to right, then the upper edge (mean plus SD) right to left.
	    if (!groups.contains(i)) continue;
	    g2.setColor(background[i]);
	    Polygon polygon = new Polygon();
	    for (int j = 0; j < nValues; j++) {
		polygon.addPoint(labelWidth+(int)(j*xscale),
				 (int)(height*0.95-
				       (means[i][j]-sds[i][j]-totalmin)
				       *yscale)
				 );
	    }
	    // This extra point at x=nValues*xscale, at the last position's upper value, stretches the
	    // band one step past the mean line, which ends at (nValues-1)*xscale.
	    polygon.addPoint(labelWidth+(int)(nValues*xscale),
			     (int)(height*0.95-
				   (means[i][nValues-1]+sds[i][nValues-1]-totalmin)
				   *yscale)
			     );
	    for (int j = nValues-1; j >= 0; j--) {
		polygon.addPoint(labelWidth+(int)(j*xscale),
				 (int)(height*0.95-
				       (means[i][j]+sds[i][j]-totalmin)
				       *yscale)
				 );
	    }
	    g2.fillPolygon(polygon);
	}

	// Plot lines on the foreground
	for (int i = 0; i < colors.length; i++) {
	    if (!groups.contains(i)) continue;
	    g2.setColor(foreground[i]);
	    Path2D path = new Path2D.Double();
	    // The mean line uses double coordinates, while the polygon's points are truncated to ints.
	    path.moveTo(labelWidth, height*0.95-(means[i][0]-totalmin)*yscale);
	    for (int j = 1; j < nValues; j++) {
		path.lineTo(labelWidth+j*xscale,
			    height*0.95-
			    (means[i][j]-totalmin)*yscale);
	    }
	    g2.draw(path);
	}
    }

    /**
     * Writes the chart as SVG at a fixed 800 by 800 size regardless of the panel's size; if the
     * file cannot be opened the stack trace is printed and nothing is written.
     */
    public void save(File file) {
	try {
	    PrintWriter pr = new PrintWriter(file);
    
	    // Output SVG code for generating chart
	    int height = 800;
	    int width = 800;
	    pr.append("<svg version=\"1.1\"\n");
	    pr.append("  xmlns=\"http://www.w3.org/2000/svg\"\n");
	    pr.printf("  width=\"%d\" height=\"%d\">\n", width, height);

	    // Choose a tick scale
	    double tick;
	    double magnitude = Math.max(totalmax, -totalmin);
	    if (magnitude < 1) {
		double mul = 10;
		while (magnitude*mul < 1) {
		    mul *= 10.0;
		}
		tick = 0.1/mul;
	    } else {
		double div = 0.1;
		while (magnitude*div > 1) {
		    div /= 10.0;
		}
		tick = 0.1/div;
	    }
	    while ((totalmax-totalmin)/tick < 4.0) {
		tick /= 2.0;
	    }

	    // With no font metrics here, the label column is fixed at 6% of the width, 48 pixels.
	    int labelWidth = (int)(width*0.06);
	    double xscale = (width-labelWidth)*1.0/nValues;
	    // Unlike paintComponent there is no bottom margin: totalmin maps to y=800 and totalmax to
	    // y=80.
	    double yscale = height*0.9/(totalmax-totalmin);
	    
	    for (double v = Math.ceil(totalmin/tick)*tick;
		 v < totalmax; v += tick) {
		String label = String.format("%s", v);
		pr.printf("  <text x=\"0\" y=\"%d\" font-size=\"%d\">",
			  (int)(height-(v-totalmin)*yscale),
			  height/40);
		pr.print(label);
		pr.print("</text>\n");
	    }

	    for (int i = 0; i < colors.length; i++) {
		if (!groups.contains(i)) continue;
		pr.print("  <polygon\n");
		// %06x writes the RGB value as six hex digits, and fill-opacity gives the translucency
		// that the alpha byte gives on screen.
		pr.printf("    fill=\"#%06x\"", colors[i]);
		pr.print(" fill-opacity=\"0.4\" points=\"");
		for (int j = 0; j < nValues; j++) {
		    pr.print("\n");
		    pr.print(labelWidth + (int)(j*xscale));
		    pr.print(",");
		    pr.print(height-(int)((means[i][j]-sds[i][j]-totalmin)
					  *yscale));
		}
		pr.print("\n");
		pr.print(labelWidth + (int)(nValues*xscale));
		pr.print(",");
		pr.print(height-(int)((means[i][nValues-1]+sds[i][nValues-1]
				       -totalmin)*yscale));
		for (int j = nValues-1; j >= 0; j--) {
		    pr.print("\n");
		    pr.print(labelWidth + (int)(j*xscale));
		    pr.print(",");
		    pr.print(height-(int)((means[i][j]+sds[i][j]-totalmin)
					  *yscale));
		}
		pr.print("\"/>\n");
	    }

	    // Plot lines on the foreground
	    for (int i = 0; i < colors.length; i++) {
		if (!groups.contains(i)) continue;
		pr.print("  <polyline\n");
		pr.printf("    fill=\"none\" stroke=\"#%06x\"", colors[i]);
		pr.print(" points=\"");
		for (int j = 0; j < nValues; j++) {
		    pr.print("\n");
		    pr.print(labelWidth + (int)(j*xscale));
		    pr.print(",");
		    pr.print((int)(height-(means[i][j]-totalmin)*yscale));
		}
		pr.print("\"/>\n");
	    }

	    pr.print("</svg>\n");
	    pr.close();
	} catch (IOException ex) {
	    ex.printStackTrace();
	}
    }
}
