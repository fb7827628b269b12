/*
 * Tests how Observation finds its table in a CSV file or in the first sheet of a workbook, either
 * by searching for the header and data block or by explicit cell ranges. Every file goes into a
 * folder shared by the whole class, so each test uses its own file name. assertTable holds the
 * expectations that both the searched CSV and the workbook with the same layout must meet.
 */
package mlab.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ObservationTest
{
	@TempDir
	static Path dir;

	/** Writes CSV lines to a file in the test's folder. */
	static File csv(String name, String... lines) throws IOException
	{
		return Files.write(dir.resolve(name), String.join("\n", lines).getBytes()).toFile();
	}

	/**
	 * Item labels come from the header, with an empty header cell taking the label before it plus
	 * -1. Each item's values are its column read down the rows.
	 */
	static void assertTable(Observation ob)
	{
		assertArrayEquals(new String[] {"A", "A-1", "B", "B-1"}, ob.getItemLabels());
		assertArrayEquals(new double[] {1, 2, 3}, ob.getValueLabels());
		assertArrayEquals(new double[] {1, 2, 3}, ob.getValues()[0]);
		assertArrayEquals(new double[] {4, 5, 6}, ob.getValues()[3]);
		assertEquals(2, ob.getNumGroups());
	}

	@Test
	void findsTheHeaderAndTheDataBlockInCsv() throws IOException
	{
		// The block ends at the first empty cell of its first row and at the first row whose second
		// cell is empty.
		assertTable(new Observation(csv("block.csv",
			"Results",
			",A,,B,",
			"1,1,2,3,4,,9",
			"2,2,3,4,5",
			"3,3,4,5,6",
			"9,,9,9,9",
			"4,9,9,9,9"), 2, null));
	}

	@Test
	void readsTheFirstSheetOfAWorkbook() throws IOException
	{
		File file = dir.resolve("block.xlsx").toFile();
		try (XSSFWorkbook book = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
			XSSFSheet sheet = book.createSheet();
			sheet.createRow(0).createCell(0).setCellValue("Results");
			// row 1 stays blank, so the sheet does not store it
			XSSFRow header = sheet.createRow(2);
			header.createCell(1).setCellValue("A");
			header.createCell(3).setCellValue("B"); // the empty cell after B is not stored
			for (int r = 0; r < 3; r++) {
				XSSFRow row = sheet.createRow(3 + r);
				row.createCell(0).setCellValue(r + 1);
				for (int c = 1; c <= 4; c++) {
					// Cell r + c gives the rows 1 2 3 4, 2 3 4 5 and 3 4 5 6, the same block as in
					// the CSV case.
					row.createCell(c).setCellValue(r + c);
				}
			}
			sheet.createRow(7).createCell(0).setCellValue("note");
			book.write(out);
		}
		assertTable(new Observation(file, 2, null));
	}

	@Test
	void readsExplicitRangesAndStacksTheirRows() throws IOException
	{
		File file = csv("ranges.csv",
			",A,B,C",
			"1,1,2,0",
			"2,3,4,0",
			",,,,x,y",
			"0,0,0,3,5,6");
		// The labels come from the header over the first range, not from the x and y over the
		// second. Each range's first column gives the value labels, and the ranges' rows are
		// stacked in order.
		Observation ob = new Observation(file, 1, new String[] {"A2:C3", "D5:F5"});
		assertArrayEquals(new String[] {"A", "B"}, ob.getItemLabels());
		assertArrayEquals(new double[] {1, 2, 3}, ob.getValueLabels());
		assertArrayEquals(new double[] {1, 3, 5}, ob.getValues()[0]);
		assertArrayEquals(new double[] {2, 4, 6}, ob.getValues()[1]);
		// D5:E5 is two columns wide while A2:C3 is three, and this mismatch throws.
		assertThrows(RuntimeException.class, () -> new Observation(file, 1, new String[] {"A2:C3", "D5:E5"}));
	}

	@Test
	void refusesOtherFileTypesAndTablesWithoutData() throws IOException
	{
		assertThrows(RuntimeException.class, () -> new Observation(csv("table.txt", ",A", "1,2"), 1, null));
		assertThrows(RuntimeException.class, () -> new Observation(csv("nodata.csv", "A,B", "1,2"), 1, null));
	}
}
