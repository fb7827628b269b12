/*
 * Turns compact field-labelled strings such as "Y2024M02D02h06" into epoch milliseconds and back,
 * and expands pattern specs into sets of local dates and times. Each field of a spec is used as a
 * regex against prebuilt labels like "M01".."M12". The DateAndTime constructor turns the matches
 * into separate lists of day starts and time-of-day offsets. Period pairs every date with every
 * time, adds a duration to each start, and keeps the Spans that overlap an optional range Period.
 * Many methods reuse one static Calendar, so each call resets it before reading from it.
 */
package mlab.util;

import cps.util.Text;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

@SuppressWarnings("unused")
public class DateAndTime
{	
	/**
	 * dayOfWeek is fixed to Locale.US, so weekday names do not follow the default locale.
	 */
	static SimpleDateFormat
		df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS"),
		daytime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss"),
		day = new SimpleDateFormat("yyyy/MM/dd"),
		dayOfWeek = new SimpleDateFormat("E",Locale.US);
			
	/**
	 * Groups 1 to 8 follow the Field order Y, M, D, W, h, m, s, S. dateTimePattern requires
	 * fixed-width digits. loosePattern lets each field carry any text up to the next field letter,
	 * and that text is later used as a regex. durationPattern takes counts of any length.
	 */
	private static Pattern
		dateTimePattern    = Pattern.compile("(Y[0-9]{4})?(M[0-9]{2})?(D[0-9]{2})?(W[1-7])?(h[0-9]{2})?(m[0-9]{2})?(s[0-9]{2})?(S[0-9]{3})?"),
		loosePattern       = Pattern.compile("(Y[^MDWhmsS]+)?(M[^DWhmsS]+)?(D[^WhmsS]+)?(W[^hmsS]+)?(h[^msS]+)?(m[^sS]+)?(s[^S]+)?(S[0-9]+)?"),
		durationPattern    = Pattern.compile("(Y[0-9]+)?(M[0-9]+)?(D[0-9]+)?(W[0-9]+)?(h[0-9]+)?(m[0-9]+)?(s[0-9]+)?(S[0-9]+)?");
	
	/**
	 * Shared working Calendar in the default time zone, created in the static block.
	 */
	private static Calendar
		cal;
	
	/**
	 * Reused Date that holds the instant passed to getDayOfWeekName.
	 */
	private static Date
		date = new Date();

	private static class Field
	{
		/**
		 * Indexes into fieldIndex, fieldFormat, fieldRange and fieldStrings, ordered from coarsest
		 * to finest.
		 */
		static final int
			YEAR = 0,
			MONTH = 1,
			DAY_OF_MONTH = 2,
			DAY_OF_WEEK = 3,
			HOUR_OF_DAY = 4,
			MINUTE = 5,
			SECOND = 6,
			MILLISECOND = 7;
	}
	
	private static final int[]
		fieldIndex = {Calendar.YEAR,Calendar.MONTH,Calendar.DAY_OF_MONTH,Calendar.DAY_OF_WEEK,
			Calendar.HOUR_OF_DAY,Calendar.MINUTE,Calendar.SECOND,Calendar.MILLISECOND};
	
	private static int getField(Calendar cal, int field)
	{
		int val = cal.get(fieldIndex[field]);
		// Calendar counts months from 0, so January is returned as 1 to match the M01 label.
		if (field == Field.MONTH)
			val = val+1;
		return val;
	}

	private static void setField(Calendar cal, int field, int val)
	{
		// Inverse of getField: month 1 is stored as Calendar's 0.
		cal.set(fieldIndex[field],(field != Field.MONTH ? val : val-1));
	}

	private static void addField(Calendar cal, int field, int val)
	{
		// No month adjustment, because val is an amount to add and not a month number.
		cal.add(fieldIndex[field],val);
	}
	
	public static class Duration
	{
		/**
		 * Counts indexed by Field, with absent fields left at 0; for example "D1h12" gives
		 * fields[2]=1 and fields[4]=12.
		 */
		private int[] fields = new int[8];
		
		public Duration(String spec)
		{
			// An empty spec matches and leaves every count at 0; any other text outside the
			// pattern throws.
			Matcher m = durationPattern.matcher(spec);
			if (!m.matches())
				throw new RuntimeException("Invalid duration: " + spec);
			for (int i = 0; i < 8; i++)
				if (m.group(1+i) != null)
					fields[i] = Integer.parseInt(m.group(1+i).substring(1));
		}
	}

	/**
	 * Per-field label formats, used to build fieldStrings and by the toString methods.
	 */
	private static final String[]
		fieldFormat = {"Y%04d","M%02d","D%02d","W%d","h%02d","m%02d","s%02d","S%03d"};
	
	/**
	 * Inclusive min and max per field; a value's index in fieldStrings is its offset from the min.
	 * Day of week 1..7 follows Calendar, so W1 is Sunday. The year max is replaced by the current
	 * year at class load, so later years have no label and never match.
	 */
	private static final int[][]
		fieldRange  = {{1970,1970},/*Year*/{1,12},/*Month*/{1,31},/*DayOfMonth*/{1,7},/*DayOfWeek*/
					   {0,23},/*Hour*/{0,59},/*Minute*/{0,59},/*Sec*/{0,999}/*milliSec*/};
	
	/**
	 * One label per allowed value; for example fieldStrings[1] holds "M01" to "M12".
	 */
	private static String[][]
		fieldStrings = new String[8][];
	
	static
	{
		cal = Calendar.getInstance();
		int thisYear = getField(cal,Field.YEAR);
		fieldRange[0][1] = thisYear;

		for (int i = 0; i <= Field.MILLISECOND; i++)
		{
			fieldStrings[i] = new String[fieldRange[i][1]-fieldRange[i][0]+1];
			for (int j = 0; j < fieldStrings[i].length; j++)
				fieldStrings[i][j] = String.format(fieldFormat[i],fieldRange[i][0]+j);	
		}
		
		// Local midnight of 1970-01-01, which is 0 only in a UTC default zone; time-of-day offsets
		// are measured from it.
		cal.set(1970,0,1,0,0,0);
		cal.set(Calendar.MILLISECOND,0);
		epochTime = cal.getTimeInMillis();
		oneDay = 24*60*60*1000L;
	}
	
	private static final long
		epochTime;
	
	private static long
		oneDay;
	
	/**
	 * Holds value indexes, each an offset from the field's fieldRange min.
	 */
	private static class FieldValues extends ArrayList<Integer> {};
	
	/**
	 * dates holds local midnights in ascending order and times holds offsets into the day; each
	 * instant is one date plus one time.
	 */
	public List<Long>
		dates = new ArrayList<>(),
		times = new ArrayList<>();
	
	/**
	 * Coarsest and finest fields the spec names, both -1 until set; Period takes its default
	 * duration from lastFixedField.
	 */
	private int
		firstFixedField = -1,
		lastFixedField  = -1;
	
	/**
	 * Fields that getLabel writes into a span's label.
	 */
	private boolean[] specified = new boolean[8];

	public DateAndTime(long millisec)
	{
		// This splits into whole days, in milliseconds, and the remainder. 90,000,000 ms is
		// 86,400,000 ms plus 3,600,000 ms.
		dates.add(millisec/oneDay*oneDay);
		times.add(millisec%oneDay);
		// Every field is marked specified, so labels built from this object carry all eight
		// fields.
		Arrays.fill(specified,true);
		firstFixedField = Field.YEAR;
		lastFixedField  = Field.MILLISECOND;
	}
	
	/**
	 * Builds the two lists in stages: first each field's text picks value indexes, then date
	 * fields and time fields are enumerated separately. Fields finer than the finest named one get
	 * only their minimum, and coarser unnamed fields take every value. For example, "Y2024" gives
	 * one date, 2024-01-01, and one time, 0.
	 */
	public DateAndTime(String spec, boolean fullLabel)
	{
		FieldValues[] fieldValues = new DateAndTime.FieldValues[8];

		// Extract the field values specified.
		Matcher m = loosePattern.matcher(spec);
		if (!m.matches())
			throw new RuntimeException("Invalid DateAndTime string: " + spec);

		boolean weekSpecified = false;
		// Walks from milliseconds up to year, so the finest named field is known before the
		// coarser ones are reached.
		for (int i = fieldValues.length-1; i >= 0; i--)
		{
			fieldValues[i] = new FieldValues();
			if (m.group(i+1) != null)
			{
				// The captured text is a regex tested against every label, so "M.." picks all
				// twelve months and "h(06|18)" picks hours 6 and 18. Text that matches no label
				// leaves the list empty, and the spec then yields no dates or no times.
				for (int j = 0; j < fieldStrings[i].length; j++)
					if (fieldStrings[i][j].matches(m.group(i+1)))
						fieldValues[i].add(j);
				
				// Only the first named field seen, the finest, sets lastFixedField;
				// firstFixedField keeps moving down to the coarsest.
				if (lastFixedField < 0)
					lastFixedField = i;
				firstFixedField = i;
				if (i == Field.DAY_OF_WEEK)
					weekSpecified = true;
				specified[i] = true;
			}
			else if (lastFixedField < 0)
			{
				// Finer than any named field, so it is fixed at its minimum, such as minute 0.
				fieldValues[i].add(0);
			}
			else
			{
				for (int j = 0; j < fieldStrings[i].length; j++)
					fieldValues[i].add(j);
				// With fullLabel, filled-in coarser fields also appear in labels, except the
				// weekday, which is labelled only when the spec names it.
				if (fullLabel && !(i == Field.DAY_OF_WEEK && !weekSpecified))
					specified[i] = true;
			}
		}
		// Reached when no group captured anything, such as for an empty spec.
		if (lastFixedField < 0)
			throw new RuntimeException("invalid spec: " + spec);

		// Date fields go from 0 (for the year 1970), while time
		// fields begin at 0 for the appropriate units.
		int[]
			fields = new int[7];
		
		for (int f0 : fieldValues[Field.YEAR])
		{
			fields[Field.YEAR] = f0;
			for (int f1 : fieldValues[Field.MONTH])
			{
				fields[Field.MONTH] = f1;
				// clear() zeroes the time fields, so each date added is a local midnight.
				cal.clear();
				setField(cal,Field.YEAR,fieldRange[Field.YEAR][0]+f0);
				setField(cal,Field.MONTH,fieldRange[Field.MONTH][0]+f1);
				// Day indexes come in ascending order, so the loop stops at the first day past the
				// month's end; "D31" yields nothing for February.
				int maxDay = cal.getActualMaximum(fieldIndex[Field.DAY_OF_MONTH]);

				for (int f2 : fieldValues[Field.DAY_OF_MONTH])
				{
					int day = fieldRange[Field.DAY_OF_MONTH][0]+f2;
					if (day > maxDay) break;
					fields[Field.DAY_OF_MONTH] = f2;
					setField(cal,Field.DAY_OF_MONTH,day);
					// With a weekday named, a date is kept only when its weekday is among the
					// chosen ones; "W2" over every day keeps the Mondays.
					if (weekSpecified)
					{
						int week = getField(cal,Field.DAY_OF_WEEK);
						for (int f3 : fieldValues[Field.DAY_OF_WEEK])
						{
							if (week == fieldRange[Field.DAY_OF_WEEK][0]+f3)
							{
								this.dates.add(cal.getTimeInMillis());
								fields[Field.DAY_OF_WEEK] = f3;
								break;
							}
						}
					}
					else
					{
						this.dates.add(cal.getTimeInMillis());
						if (specified[Field.DAY_OF_MONTH])
							fields[Field.DAY_OF_WEEK] = getField(cal,Field.DAY_OF_WEEK)
								- fieldRange[Field.DAY_OF_WEEK][0];
					}
				}
			}
		}

		// Times are built on 1970-01-01, so subtracting epochTime leaves only the time of day; h06
		// gives 21,600,000 ms.
		cal.set(1970,0,1,0,0,0);
		cal.set(Calendar.MILLISECOND,0);
		for (int f4 : fieldValues[Field.HOUR_OF_DAY])
		{
			fields[Field.HOUR_OF_DAY] = f4;
			setField(cal,Field.HOUR_OF_DAY,fieldRange[Field.HOUR_OF_DAY][0]+f4);
			for (int f5 : fieldValues[Field.MINUTE])
			{
				fields[Field.MINUTE] = f5;
				setField(cal,Field.MINUTE,fieldRange[Field.MINUTE][0]+f5);
				for (int f6 : fieldValues[Field.SECOND])
				{
					fields[Field.SECOND] = f6;
					setField(cal,Field.SECOND,fieldRange[Field.SECOND][0]+f6);
					for (int f7 : fieldValues[Field.MILLISECOND])
					{
						setField(cal,Field.MILLISECOND,fieldRange[Field.MILLISECOND][0]+f7);
						// Times are offsets from local midnight of 1970-01-01, and each one is added
						// to a date's local midnight.
						times.add(cal.getTimeInMillis()-epochTime);
					}
				}
			}
		}
	}
	
	/**
	 * Reads one date plus one time back through the Calendar and concatenates the labels of the
	 * specified fields in Field order. With only the hour specified, 2024-02-02 18:00 gives "h18".
	 */
	private String getLabel(int dateIdx, int timeIdx)
	{
		int[] fields = new int[8];
		cal.setTimeInMillis(dates.get(dateIdx) + times.get(timeIdx));
		for (int i = 0; i <= Field.MILLISECOND; i++)
			fields[i] = getField(cal,i) - fieldRange[i][0];
		
		Text buf = new Text();
		
		for (int i = 0; i <= Field.MILLISECOND; i++)
			if (specified[i])
				buf.insert(fieldStrings[i][fields[i]]);
		
		return buf.toString();
	}
	
	/**
	 * Prints each date-time pair on its own line and drops trailing time fields that are zero.
	 * Date fields and the weekday always print, so midnight shows as "Y2024M02D02W" followed by
	 * its weekday digit.
	 */
	public String toString()
	{
		Text buf = new Text();
		for (Long date : dates)
		{
			for (Long time : times)
			{
				cal.setTimeInMillis(date+time);
				int lastfield = Field.MILLISECOND;
				while ((lastfield >= Field.HOUR_OF_DAY) && (getField(cal,lastfield) <= 0))
					lastfield--;
				if (!buf.isEmpty())
					buf.insert("\n");
				for (int f = 0; f <= lastfield; f++)
					buf.printf(fieldFormat[f],getField(cal,f));
			}
		}
		return buf.toString();
	}
	
	public static String format(long millisec)
	{
		return format(millisec,true);
	}
	
	/**
	 * All eight fields are built first. With full false, trailing fields holding their zero or
	 * first value are cut from the end, finest first, stopping at the first one that differs. For
	 * example, 2024-02-01 00:00:00.000 becomes "Y2024M02", and a nonzero millisecond keeps the
	 * whole string.
	 */
	public static String format(long millisec, boolean full)
	{
		cal.setTimeInMillis(millisec);
		
		String formatted = String.format("Y%04dM%02dD%02dW%dh%02dm%02ds%02dS%03d",
				getField(cal,Field.YEAR),
				getField(cal,Field.MONTH),
				getField(cal,Field.DAY_OF_MONTH),
				getField(cal,Field.DAY_OF_WEEK),
				getField(cal,Field.HOUR_OF_DAY),
				getField(cal,Field.MINUTE),
				getField(cal,Field.SECOND),
				getField(cal,Field.MILLISECOND));

		if (full)
			return formatted;

		Text buf = new Text(formatted);
		if (!buf.searchForward("S000"))
			return formatted;

		buf.deleteRegion(buf.matchBeginning(0),buf.point());
		buf.forwardChar(-3);
		if (!buf.lookingAtString("s00"))
			return buf.toString();
		
		buf.deleteRegion(buf.point(),buf.pointMax());
		buf.forwardChar(-3);
		if (!buf.lookingAtString("m00"))
			return buf.toString();
		
		buf.deleteRegion(buf.point(),buf.pointMax());
		buf.forwardChar(-3);
		if (!buf.lookingAtString("h00"))
			return buf.toString();

		// Two extra characters go with the hour, taking the one-digit W field just before it.
		buf.deleteRegion(buf.point()-2,buf.pointMax());
		buf.forwardChar(-3);
		if (!buf.lookingAtString("D01"))
			return buf.toString();

		buf.deleteRegion(buf.point(),buf.pointMax());
		buf.forwardChar(-3);
		if (!buf.lookingAtString("M01"))
			return buf.toString();

		buf.deleteRegion(buf.point(),buf.pointMax());

		return buf.toString();
	}

	/**
	 * Missing fields default to 1970-01-01 00:00:00.000 local time, the W group is ignored, and -1
	 * is returned on no match. Values are not range-checked, and the Calendar's default leniency
	 * rolls them over, so "Y2024M13" lands in January 2025.
	 */
	public static long parse(String spec)
	{
		Matcher m = dateTimePattern.matcher(spec);
		if (!m.matches())
			return -1;
	    	cal.set(
	    		(m.group(1) != null ? Integer.parseInt(m.group(1).substring(1)) : 1970),
	    		(m.group(2) != null ? Integer.parseInt(m.group(2).substring(1))-1 : 0),
	    		(m.group(3) != null ? Integer.parseInt(m.group(3).substring(1)) : 1),
	    		(m.group(5) != null ? Integer.parseInt(m.group(5).substring(1)) : 0),
	    		(m.group(6) != null ? Integer.parseInt(m.group(6).substring(1)) : 0),
	    		(m.group(7) != null ? Integer.parseInt(m.group(7).substring(1)) : 0));
	    cal.set(Calendar.MILLISECOND,
	    		(m.group(8) != null ? Integer.parseInt(m.group(8).substring(1)) : 0));

	    return cal.getTimeInMillis();
	}

	/**
	 * Any exception from the format, including unparseable text, gives -1.
	 */
	public static long parse(String text, SimpleDateFormat format)
	{
		try {
			return format.parse(text).getTime();
		}
		catch (Exception ex)
		{
			return -1;
		}
	}
	
	/**
	 * Half-open interval [start, end) with a label. Equality, hashing and ordering use only the
	 * label, so spans with the same label but different times are equal. Period's set orders them
	 * by time instead.
	 */
	public static class Span implements Comparable<Span>
	{
		private long
			start,
			end;
		
		private String
			label;
		
		public Span(long s, long e)
		{
			start = s;
			end   = e;
		}
		
		public String getLabel()
		{
			return label;
		}
		
		public long getStart()
		{
			return start;
		}
		
		public long getEnd()
		{
			return end;
		}
		
		public boolean contains(long millisec)
		{
			return start <= millisec && millisec < end;
		}
		
		public int hashCode()
		{
			return label.hashCode();
		}
		
		public boolean equals(Object obj)
		{
			if (this == obj) return true;
			if (!(obj instanceof Span)) return false;
			return (this.compareTo((Span)obj) == 0);
		}
		
		public int compareTo(Span other)
		{
			return label.compareTo(other.label);
		}
		
		/**
		 * Prints both ends with the same trailing-zero trimming as DateAndTime.toString, joined by
		 * "-" and followed by the label in parentheses.
		 */
		public String toString()
		{
			Text buf = new Text();
			for (int i = 0; i < 2; i++)
			{
				cal.setTimeInMillis(i == 0 ? start : end);
				int lastfield = Field.MILLISECOND;
				while ((lastfield >= Field.HOUR_OF_DAY) && (getField(cal,lastfield) <= 0))
					lastfield--;
				for (int f = 0; f <= lastfield; f++)
					buf.printf(fieldFormat[f],getField(cal,f));
				if (i == 0)
					buf.insert("-");
				else
					buf.insert(" (",label,")");
			}
			return buf.toString();	
		}
	}
	
	public static class Period
	{
		public String
			spec;

		/**
		 * Ordered by start, then end; a span with the same start and end as one already present is
		 * not added, even if its label differs.
		 */
		TreeSet<Span>
			spans = new TreeSet<Span>(new Comparator<Span>()
				{
					public int compare(Span s1, Span s2)
					{
						return (s1.start < s2.start ? -1 :
								s1.start > s2.start ? +1 :
								(s1.end < s2.end    ? -1 :
								s1.end > s2.end     ? +1 : 0));
					}
				});

		public Period()
		{
			spec = null;
		}
		
		public Period(String spec, Period range)
		{
			this(spec,range,false);
		}
		
		/**
		 * Splits off an optional "label:" prefix and "/duration" suffix, then makes one span per
		 * date-time pair, from that instant to the instant plus the duration. A span is kept only
		 * when range is null or overlaps it. For "h(06|18)/h12" within "Y2024" with fullLabel,
		 * every 06:00 and 18:00 start whose 12 hours touch 2024 is kept, labelled like
		 * "Y2024M01D01h06/h12".
		 */
		public Period(String spec, Period range, boolean fullLabel)
		{
			this.spec = spec;
			String
				fixedLabel = null,
				durationSpec = null;
			int[]
				duration = new int[8];
			
			int colon = spec.indexOf(':');
			// A colon at index 0 is not taken as a label separator and stays in the spec.
			if (colon > 0)
			{
				fixedLabel = spec.substring(0,colon);
				spec = spec.substring(colon+1);
			}
			
			DateAndTime dat;
			int slash = spec.indexOf('/');
			if (slash < 0)
			{
				dat = new DateAndTime(spec,fullLabel);
				// Without a duration the span lasts one unit of the finest named field, so "Y2024"
				// lasts a year; a weekday spec lasts one day.
				if (dat.lastFixedField == Field.DAY_OF_WEEK)
					duration[Field.DAY_OF_MONTH] = 1;
				else
					duration[dat.lastFixedField] = 1;
			}
			else
			{
				durationSpec = spec.substring(slash+1);
				spec = spec.substring(0,slash);
				dat = new DateAndTime(spec,fullLabel);
				Matcher m = durationPattern.matcher(durationSpec);
				if (!m.matches())
					throw new RuntimeException("invalid duration spec: " + durationSpec);

				for (int i = 0; i < 8; i++)
					if (m.group(1+i) != null)
						duration[i] = Integer.parseInt(m.group(1+i).substring(1));
			}

			// Weeks are folded into days, so "W2" adds 14 days.
			if (duration[Field.DAY_OF_WEEK] > 0)
			{
				duration[Field.DAY_OF_MONTH] += duration[Field.DAY_OF_WEEK]*7;
				duration[Field.DAY_OF_WEEK] = 0;
			}

			for (int i = 0; i < dat.dates.size(); i++)
			{
				for (int j = 0; j < dat.times.size(); j++)
				{
					long start = dat.dates.get(i) + dat.times.get(j);
					cal.setTimeInMillis(start);
					// Amounts are added coarsest first; "M1D1" from 2024-01-31 goes to 2024-02-29,
					// then to 2024-03-01.
					for (int f = 0; f <= Field.MILLISECOND; f++)
					{
						if (duration[f] > 0)
						{
							addField(cal,f,duration[f]);
						}
					}
					long end = cal.getTimeInMillis();
					// The overlap test is half-open, so a span ending exactly where the range
					// begins is dropped.
					if (range == null || range.getSpan(start,end) != null)
					{
						Span span = new Span(start,end);
						// Label precedence is the fixed prefix, then the generated label plus the
						// duration text, then the generated label alone.
						if (fixedLabel != null)
							span.label = fixedLabel;
						else if (durationSpec != null)
							span.label = dat.getLabel(i,j) + "/" + durationSpec;
						else
							span.label = dat.getLabel(i,j);
						spans.add(span);
					}
				}
			}
		}
		
		public Period(String spec)
		{
			this(spec,null,false);
		}
		
		/**
		 * Single span labelled with both ends in full format.
		 */
		public Period(long s, long e)
		{
			Span span = new Span(s,e);
			spec = span.label = String.format("%s-%s",DateAndTime.format(s),DateAndTime.format(e));
			spans.add(span);
		}
		
		/**
		 * Distinct labels, sorted; spans that share a label, such as each "M01h23" from "M..h23",
		 * collapse to one entry.
		 */
		public TreeSet<String> getLabels()
		{
			return spans.stream().map(span -> span.label).collect(Collectors.toCollection(TreeSet::new));
		}

		/**
		 * Returns the live set, so changes made by the caller alter this Period.
		 */
		public TreeSet<Span> getSpans()
		{
			return spans;
		}
		
		/**
		 * Linear scan in start order that returns the earliest-starting span containing the
		 * instant, or null.
		 */
		public Span getSpan(long millisec)
		{
			for (Span span : spans)
			{
				if (span.start <= millisec && millisec < span.end)
				{
					return span;
				}
			}
			return null;
		}
		
		/**
		 * First span, in start order, that shares any time with [s, e); spans that only touch at
		 * an end do not count.
		 */
		public Span getSpan(long s, long e)
		{
			for (Span span : spans)
			{
				if (span.start < e && span.end > s)
				{
					return span;
				}
			}
			return null;
		}
		
		public String toString()
		{
			Text buf = new Text();
			for (Span span : spans)
				buf.insert(span.toString(),"\n");
			return buf.toString();
		}
		
		/**
		 * Changes this Period in place and returns it; spans with the same start and end as
		 * existing ones are dropped by the comparator.
		 */
		public Period merge(Period other)
		{
			spec = String.format("%s,%s",spec,other.spec);
			spans.addAll(other.spans);
			return this;
		}
		
		/**
		 * When one side is null the other is returned itself, not a copy; otherwise the result is
		 * a new Period whose spec is null.
		 */
		public static Period add(Period first, Period second)
		{
			if (first == null)
				return second;
			else if (second == null)
				return first;
			else
			{
				Period p = new Period();
				p.spans.addAll(first.spans);
				p.spans.addAll(second.spans);
				return p; 
			}
		}
	}
	
	/**
	 * Formats in the default time zone through the shared Calendar, as do the getters below.
	 */
	public static String getDayTimeString(long millisec)
	{
		cal.setTimeInMillis(millisec);		
		return String.format("%04d/%02d/%02d %02d:%02d:%02d",
				getField(cal,Field.YEAR),
				getField(cal,Field.MONTH),
				getField(cal,Field.DAY_OF_MONTH),
				getField(cal,Field.HOUR_OF_DAY),
				getField(cal,Field.MINUTE),
				getField(cal,Field.SECOND));
	}
	
	public static String getDayString(long millisec)
	{
		cal.setTimeInMillis(millisec);		
		return String.format("%04d/%02d/%02d",
				getField(cal,Field.YEAR),
				getField(cal,Field.MONTH),
				getField(cal,Field.DAY_OF_MONTH));
	}
	
	public static String getYearMonthString(long millisec)
	{
		cal.setTimeInMillis(millisec);		
		return String.format("%04d-%02d",
				getField(cal,Field.YEAR),
				getField(cal,Field.MONTH));
	}
	
	public static int getYear(long millisec)
	{
		cal.setTimeInMillis(millisec);
		return getField(cal,Field.YEAR);
	}
	
	public static int getMonth(long millisec)
	{
		cal.setTimeInMillis(millisec);		
		return getField(cal,Field.MONTH);
	}
	
	public static int getDay(long millisec)
	{
		cal.setTimeInMillis(millisec);		
		return getField(cal,Field.DAY_OF_MONTH);
	}
	
	public static int getHour(long millisec)
	{
		cal.setTimeInMillis(millisec);		
		return getField(cal,Field.HOUR_OF_DAY);
	}
	
	public static int getDayOfWeek(long millisec)
	{
		cal.setTimeInMillis(millisec);		
		return getField(cal,Field.DAY_OF_WEEK);
	}
	
	/**
	 * Uses the shared Date and the US-locale formatter rather than the Calendar.
	 */
	public static String getDayOfWeekName(long millisec)
	{
		date.setTime(millisec);
		return dayOfWeek.format(date);
	}
	
	/**
	 * Keeps year and month and zeroes everything below, giving local midnight of day 1.
	 */
	public static long getFirstOfMonth(long millisec)
	{
		cal.setTimeInMillis(millisec);
		
		setField(cal,Field.DAY_OF_MONTH,1);
		setField(cal,Field.HOUR_OF_DAY,0);
		setField(cal,Field.MINUTE,0);
		setField(cal,Field.SECOND,0);
		setField(cal,Field.MILLISECOND,0);
		
		return cal.getTimeInMillis();
	}

	public static long getFirstOfNextMonth(long millisec)
	{
		cal.setTimeInMillis(millisec);
		// The month is advanced before the day is reset, so December moves to January of the next
		// year.
		addField(cal,Field.MONTH,1);

		setField(cal,Field.DAY_OF_MONTH,1);
		setField(cal,Field.HOUR_OF_DAY,0);
		setField(cal,Field.MINUTE,0);
		setField(cal,Field.SECOND,0);
		setField(cal,Field.MILLISECOND,0);

		return cal.getTimeInMillis();
	}

	/**
	 * Prints trimmed round trips of parse and format, then the spans of two Period specs limited
	 * to 2024.
	 */
	public static void main(String... args)
	{
		String[]
			times = {"Y2024","Y2024M02","Y2024M02D02","Y2024M02D02h01","Y2024M02D02h01m01","Y2024M02D02h01m01s01","Y2024M02D02h01m01s01S001"};
			
		for (String time : times)
			System.err.println(time + "->" + DateAndTime.format(DateAndTime.parse(time),false));
		
		Period period = new Period("h(06|18)/h12",new Period("Y2024"),true);
		System.err.println(period);
		period = new Period("M..h23",new Period("Y2024"),false);
		System.err.println(period);
	}
}
