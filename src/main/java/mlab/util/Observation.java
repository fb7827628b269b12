/*
 * Reads a CSV file or the first sheet of an xlsx workbook into a numeric table. Each data row
 * gives one value label from its first column and one value per item from the columns after it,
 * and the header row just above the block gives the item labels. The two RawTable classes give the
 * constructor the same row-by-row string access. The constructor then either finds one block
 * itself or uses the cell ranges it is given, and those ranges must all have the same width. Read
 * or parse errors print a message and end the process.
 */
package mlab.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 集合表象の観察結果を格納する
 */

public class Observation {

	/**
	 * nItems counts the block's columns minus its label column, and nValues sums the row counts of
	 * every range.
	 */
	int nItems, nGroups, nValues;
	String[] itemLabels;
	double[] valueLabels;
	double vlmin, vlmax, totalmin, totalmax;
	/**
	 * Indexed [item][row], with the rows of all ranges joined in the order given.
	 */
	double[][] values;
	//集合表象データを読み込み配列や値に格納する
	//CSVTable
	private interface RawTable {
		/**
		 * Number of rows, counting blank ones, so a caller can index from 0 to size()-1.
		 */
		int size();
		/**
		 * A record may be shorter than the block, or empty for a blank sheet row.
		 */
		String[] getRecord(int index);
	}

	private class CSVTable implements RawTable  {
		List<CSVRecord> records;

		private CSVTable(File file) {

			CSVParser parser = null;
			try {
				CSVFormat csvFormat = CSVFormat.EXCEL.builder().setDelimiter(',').build();
				parser = CSVParser.parse(file, Charset.forName("UTF-8"), csvFormat);
				// All records are held in memory, so getRecord still works after the parser is
				// closed.
				records = parser.getRecords();
				parser.close();
			} catch (IOException ex) {
				System.err.println(ex);
				System.exit(1);
			}
		}

		@Override
		public int size() {
			return records.size();
		}

		@Override
		public String[] getRecord(int index) {
			CSVRecord record = records.get(index);
			String[] values = new String[record.size()];
			for (int i = 0; i < values.length; i++) {
				values[i] = record.get(i);
			}
			return values;
		}
	}
	//ExcelTable
	private class ExcelTable implements RawTable {
		XSSFSheet xssfSheet;

		private ExcelTable(File file) {
			try {
				XSSFWorkbook book = new XSSFWorkbook(file);

				xssfSheet = book.getSheetAt(0);
			} catch (Exception ex) {
				System.err.println(ex);
				System.exit(1);
			}
		}

		@Override
		public int size() {
			// Row numbers are zero-based, so the count is the last index plus one.
			return xssfSheet.getLastRowNum() + 1;
		}

		@Override
		public String[] getRecord(int index) {
			XSSFRow xssfRow = xssfSheet.getRow(index);
			if (xssfRow == null) {
				// a blank row, which the sheet does not store
				return new String[0];
			}
			String[] words = new String[xssfRow.getLastCellNum()];
			for (int i = 0; i < words.length; i++) {
				XSSFCell xssfCell = xssfRow.getCell(i);
				if (xssfCell != null) {
					// Numeric cells come back as text such as "2.0", which Double.valueOf parses
					// later.
					words[i] = xssfCell.toString().trim();
				} else {
					words[i] = "";
				}
			}

			return words;
		}

	}

	public Observation(File file, int nGroups, String[] ranges) {
		RawTable table = null;

		String fname = file.getName();
		// With no dot the extension stays empty, and the default case rejects the file.
		int lastdot = fname.lastIndexOf('.');
		String ext = "";
		if (lastdot >= 0) {
			ext = fname.substring(lastdot+1);
		}

		switch (ext) {
		case "xlsx":
		case "XLSX":
			table = new ExcelTable(file);
			break;
		case "csv":
		case "CSV":
			table = new CSVTable(file);
			break;
		default:
			throw new RuntimeException("unsupported file type: " + file);
		}

		this.nGroups = nGroups;

		nValues = 0;
		CellRangeAddress[] cellRanges;

		if (ranges == null || ranges.length <= 0) {

			int firstRow = -1, lastRow = 0;
			int firstCol = -1, lastCol = 0;

			// locate the header row (first cell empty, second filled) and the data block below it
			int row = 0;
			while (row < table.size()) {
				String[] record = table.getRecord(row);
				// A header row has an empty first cell and a filled second cell; the data block
				// starts on the next row.
				if (record.length > 1 && record[0].length() == 0 && record[1].length() > 0) {
					row++;
					firstRow = row;
					firstCol = 0;
					record = table.getRecord(row);
					lastCol = record.length - 1;
					// The block's width stops just before the first empty cell in the first data
					// row.
					for (int col = 1; col < record.length; col++) {
						if (record[col].length() == 0) {
							lastCol = col - 1;
							break;
						}
					}
					row++;
					while (row < table.size()) {
						record = table.getRecord(row);
						// Data rows continue while the second column is filled.
						if (record.length < 2 || record[1].length() == 0) {
							break;
						}
						row++;
					}
					lastRow = row - 1;
					break;
				}

				row++;
			}

			if (firstRow < 0) {
				throw new RuntimeException("No valid data range found.");
			}
			cellRanges = new CellRangeAddress[]{new CellRangeAddress(firstRow, lastRow, firstCol, lastCol)};
			nValues = lastRow - firstRow + 1;
			// The first column holds value labels, so a block from column 0 to column 3 has 3
			// items.
			nItems = lastCol - firstCol;
		} else {
			cellRanges = new CellRangeAddress[ranges.length];
			for (int i = 0; i < ranges.length; i++) {
				// Parses A1-style text such as "B3:E10" into zero-based row and column bounds.
				CellRangeAddress r = CellRangeAddress.valueOf(ranges[i]);
				if (i == 0) {
					nItems = r.getLastColumn() - r.getFirstColumn();
				} else {
					// Every range must have the same column count as the first one, so each item
					// keeps a single column of values.
					if (nItems == r.getLastColumn() - r.getFirstColumn()) {
						//nItems is not changing
					} else {
						throw new RuntimeException("Inconsistent columns");
					}
				}
				cellRanges[i] = r;
				nValues += r.getLastRow() - r.getFirstRow() + 1;
			}
		}

//		extract each item label from table
		itemLabels = new String[nItems];
		{
			// Item labels come from the row directly above the first range.
			String[] header = table.getRecord(cellRanges[0].getFirstRow() - 1);
			int firstCol = cellRanges[0].getFirstColumn(), lastCol = cellRanges[0].getLastColumn();
			int item = 0, labelIndex = 0;
			String baseLabel = "";
			// An empty header cell repeats the last filled label with a running index, so headers
			// "A","","" become "A","A-1","A-2".
			for (int labelCol = firstCol + 1; labelCol <= lastCol; labelCol++, item++, labelIndex++) {
				String label;
				// A sheet stores no empty cells after the last filled one, so its header row can be
				// shorter than the block.
				if (labelCol < header.length && header[labelCol].length() > 0) {
					baseLabel = header[labelCol];
					labelIndex = 0;
					label = baseLabel;
				} else {
					label = String.format("%s-%d", baseLabel, labelIndex);
				}
				itemLabels[item] = label;
			}
		}
		System.err.printf("%d items, %d values\n", nItems, nValues);

		//各点の個数値を取得している
		//extract each item values from table
		valueLabels = new double[nValues];
		values = new double[nItems][nValues];
		{
			// valIdx is not reset between ranges, so the rows of later ranges follow on from the
			// earlier ones.
			int valIdx = 0;
			for (CellRangeAddress r : cellRanges) {
				int row = r.getFirstRow();
				while (row <= r.getLastRow()) {
					String[] record = table.getRecord(row);
					// value labels are read from the first column of each range
					try {
						valueLabels[valIdx] = Double.valueOf(record[r.getFirstColumn()]);
					} catch (NumberFormatException ex) {
						System.err.printf("row=%d col=0: %s\n", row, ex);
						System.exit(1);
					}

					int j = 0;

					// j turns the column offset after the label column into the item index.
					for (int valueCol = r.getFirstColumn() + 1; valueCol <= r.getLastColumn(); valueCol++) {
						try {
							values[j][valIdx] = Double.valueOf(record[valueCol]);
						} catch (NumberFormatException ex) {
							System.err.printf("row=%d: %s\n", row, ex);
							System.exit(1);
						}
						j++;
					}
					row++;
					valIdx++;

				}
			}

		}
		// vlmin and vlmax are the smallest and largest value labels.
		DescriptiveStatistics ds = new DescriptiveStatistics(valueLabels)	;
		vlmin = ds.getMin();
		vlmax = ds.getMax();

		System.out.printf("valueLabels %s - %s",vlmin,vlmax);

	
	}

	//グループの数を返す
	public int getNumGroups() {
		return nGroups;
	}

	/**
	 * The getters return the stored arrays themselves, so a caller's changes affect this object.
	 */
	public String[] getItemLabels() {
		return itemLabels;
	}

	public void setItemLabels(String[] ilabels) {
		itemLabels = ilabels;
	}

	public double[] getValueLabels() {
		return valueLabels;
	}

	public void setValueLabels(double[] vlabels) {
		valueLabels = vlabels;
	}

	public double[][] getValues() {
		return values;
	}

	public void setValues(double[][] vals) {
		values = vals;
	}
}
