// The library's example: plays its caller once. Run from the project's root after the build:
//   java -cp "target/classes:target/lib/*" example/Example.java example/sample.csv 3
import java.awt.GridLayout;
import java.io.File;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.JFrame;

import mlab.util.ChartPanel;
import mlab.util.ClusteringPanel;
import mlab.util.Observation;

public class Example
{
	public static void main(String[] args)
	{
		Observation observation = new Observation(new File(args[0]), Integer.parseInt(args[1]), null);
		ChartPanel chart = new ChartPanel(observation);
		Set<Integer> groups = IntStream.range(0, observation.getNumGroups()).boxed().collect(Collectors.toSet());
		chart.update(groups);

		// A clustering result as the caller computed it: each row merges two leaves (below the
		// label count) or two earlier rows (the label count plus the row), at the row's height.
		ClusteringPanel clustering = new ClusteringPanel();
		clustering.update(new int[][] {{0, 1}, {2, 3}, {4, 5}},
			new double[] {1.0, 2.5, 4.0},
			new String[] {"A", "B", "C", "D"});
		for (String line : clustering.print())
			System.out.println(line);
		clustering.dumpHC(new int[] {2, 2, 4});

		chart.save(new File("chart.svg"));
		clustering.save(new File("tree.svg"));

		JFrame frame = new JFrame("mlab.util example");
		frame.setLayout(new GridLayout(1, 2));
		frame.add(chart);
		frame.add(clustering);
		frame.setSize(1000, 500);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setVisible(true);
	}
}
