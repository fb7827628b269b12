/*
 * Tests DateAndTime and its nested Period, Span and Duration types through string specs, in which
 * Y, M, D, h, m, s and S mark year, month, day, hour, minute, second and millisecond. W marks the
 * day of week in an instant and weeks after a slash. Expected instants come from at, so they
 * follow the default zone of the run. The cases cover parsing and formatting, pattern expansion,
 * spans with lengths, lookup by instant or range, and combining periods.
 */
package mlab.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import mlab.util.DateAndTime.Duration;
import mlab.util.DateAndTime.Period;
import mlab.util.DateAndTime.Span;

class DateAndTimeTest
{
	/** The instant of a local time in the default time zone, as DateAndTime reads it. */
	static long at(int year, int month, int day, int hour)
	{
		return LocalDateTime.of(year,month,day,hour,0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	@Test
	void parsesFormatsAndReadsFields()
	{
		long t = DateAndTime.parse("Y2024M02D02h01");
		assertEquals(at(2024,2,2,1), t);
		assertEquals(t, DateAndTime.parse("2024/02/02 01:00", new SimpleDateFormat("yyyy/MM/dd HH:mm")));
		// W is 6 for Friday, the same number getDayOfWeek returns below, and format writes every
		// field down to milliseconds.
		assertEquals("Y2024M02D02W6h01m00s00S000", DateAndTime.format(t));
		assertEquals("2024/02/02 01:00:00", DateAndTime.getDayTimeString(t));
		assertEquals("2024/02/02", DateAndTime.getDayString(t));
		assertEquals("2024-02", DateAndTime.getYearMonthString(t));
		assertArrayEquals(new int[] {2024,2,2,1,6}, new int[] {DateAndTime.getYear(t), DateAndTime.getMonth(t),
			DateAndTime.getDay(t), DateAndTime.getHour(t), DateAndTime.getDayOfWeek(t)});
		assertEquals("Fri", DateAndTime.getDayOfWeekName(t));
		assertEquals(at(2024,2,1,0), DateAndTime.getFirstOfMonth(t));
		// a Saturday is written W7
		assertEquals(at(2024,2,3,1), DateAndTime.parse(DateAndTime.format(at(2024,2,3,1))));
	}

	@Test
	void trimsZeroFieldsFromTheEndOnly()
	{
		// Month 1, day 1 and zero time fields are dropped from the end, as is W when no time field
		// stays; a nonzero millisecond keeps every field.
		assertEquals("Y2024", DateAndTime.format(DateAndTime.parse("Y2024"),false));
		assertEquals("Y2024M03", DateAndTime.format(at(2024,3,1,0),false));
		assertEquals("Y2024M03D05", DateAndTime.format(at(2024,3,5,0),false));
		String ms = "Y2024M02D02W6h01m01s01S001";
		assertEquals(ms, DateAndTime.format(DateAndTime.parse("Y2024M02D02h01m01s01S001"),false));
	}

	@Test
	void refusesWhatItCannotRead()
	{
		// parse returns -1 rather than throwing, while the constructors below throw a
		// RuntimeException.
		assertEquals(-1, DateAndTime.parse("2024-02-02"));
		assertEquals(-1, DateAndTime.parse("Feb 2", new SimpleDateFormat("yyyy/MM/dd")));
		assertThrows(RuntimeException.class, () -> new DateAndTime("", false));
		assertThrows(RuntimeException.class, () -> new DateAndTime("2024", false));
		assertThrows(RuntimeException.class, () -> new Period("Y2024/2h"));
		assertThrows(RuntimeException.class, () -> new Duration("h12x"));
	}

	@Test
	void firstOfNextMonthFromA31st()
	{
		assertEquals(at(2024,2,1,0), DateAndTime.getFirstOfNextMonth(at(2024,1,31,12)));
	}

	@Test
	void expandsPatternsIntoDatesAndTimes()
	{
		DateAndTime dat = new DateAndTime("Y2024M02D..h(06|18)",false);
		// 2024 is a leap year, so D.. matches 29 days, and times holds each hour as milliseconds
		// after midnight; toString pairs every date with every time, 29 times 2 giving 58 lines.
		assertEquals(29, dat.dates.size());
		assertEquals(List.of(at(2024,2,1,6)-at(2024,2,1,0), at(2024,2,1,18)-at(2024,2,1,0)), dat.times);
		String[] lines = dat.toString().split("\n");
		assertEquals(58, lines.length);
		assertEquals("Y2024M02D01W5h06", lines[0]);
		assertEquals("Y2024M02D29W5h18", lines[57]);
	}

	@Test
	void expandsTheDayOfWeekWithOrWithoutFullLabels()
	{
		DateAndTime mondays = new DateAndTime("Y2024M02W2",false);
		// W2 is Monday, counting Sunday as 1 as Friday's 6 above implies, so February 2024 gives
		// four dates.
		assertEquals(List.of(at(2024,2,5,0), at(2024,2,12,0), at(2024,2,19,0), at(2024,2,26,0)), mondays.dates);
		// With the last argument false the label is the spec itself; with true each date gets its
		// own label with the day written out.
		assertEquals(Set.of("Y2024M02W2"), new Period("Y2024M02W2",null,false).getLabels());
		assertEquals(Set.of("Y2024M02D05W2","Y2024M02D12W2","Y2024M02D19W2","Y2024M02D26W2"),
			new Period("Y2024M02W2",null,true).getLabels());
		assertEquals(at(2024,2,6,0), new Period("Y2024M02W2").getSpans().first().getEnd());
	}

	@Test
	void printsAnInstant()
	{
		assertEquals("Y2024M03D05W3h10", new DateAndTime(DateAndTime.parse("Y2024M03D05h10")).toString());
	}

	@Test
	void buildsPeriodsAndLooksUpSpans()
	{
		// one-hour spans at 06:00 on February 1 to 9 of each year, kept only within 2024
		Period p = new Period("M02D0.h06",new Period("Y2024"));
		assertEquals(9, p.getSpans().size());
		assertEquals("M02D01h06", p.getSpan(at(2024,2,1,6)).getLabel());
		// A span excludes its end instant, so 07:00 lies outside the 06:00 span, and a range
		// ending at 06:00 meets no span either.
		assertNull(p.getSpan(at(2024,2,1,7)));
		assertNull(p.getSpan(at(2024,2,1,5),at(2024,2,1,6)));
		assertEquals("M02D02h06", p.getSpan(at(2024,2,1,7),at(2024,2,2,7)).getLabel());
		assertEquals("Y2024M02D01W5h06-Y2024M02D01W5h07 (Y2024M02D01h06)\n", new Period("Y2024M02D01h06").toString());

		// After a slash W2 is a length of two weeks, so February 1 runs to February 15.
		assertEquals(at(2024,2,15,0), new Period("Y2024M02D01/W2").getSpans().first().getEnd());
		Span ms = new Period("Y2024M02D02h01m01s01S500").getSpans().first();
		// m01s01S500 is 61,500 ms past the hour, and a span given to the millisecond lasts one
		// millisecond.
		assertEquals(List.of(at(2024,2,2,1)+61500, at(2024,2,2,1)+61501, "Y2024M02D02h01m01s01S500"),
			List.of(ms.getStart(), ms.getEnd(), ms.getLabel()));
		Period night = new Period("night:Y2024M02D01h22/h8");
		assertEquals(Set.of("night"), night.getLabels());
		// h22/h8 lasts eight hours, so the night from February 1 ends at 06:00 on February 2 and
		// holds 05:00.
		assertEquals(at(2024,2,2,6), night.getSpan(at(2024,2,2,5)).getEnd());

		Period instants = new Period(at(2024,3,1,0),at(2024,3,2,0));
		assertEquals("Y2024M03D01W6h00m00s00S000-Y2024M03D02W7h00m00s00S000", instants.getSpan(at(2024,3,1,12)).getLabel());

		Period sum = Period.add(night,instants);
		assertNull(sum.spec);
		assertEquals(Set.of("night", instants.spec), sum.getLabels());
		assertSame(night, Period.add(night,null));
		// merge changes p itself, adding night's span to its nine and joining the specs with a
		// comma, while night keeps its one span.
		assertEquals(10, p.merge(night).getSpans().size());
		assertEquals("M02D0.h06,night:Y2024M02D01h22/h8", p.spec);
		assertEquals(1, night.getSpans().size());
	}

	@Test
	void demoPrintsFormatsAndPeriods()
	{
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setErr(new PrintStream(out,true));
		try {
			DateAndTime.main();
		}
		finally {
			System.setErr(err);
		}
		String printed = out.toString();
		assertTrue(printed.startsWith("Y2024->Y2024\n"));
		assertTrue(printed.contains("Y2024M02D02h01->Y2024M02D02W6h01\n"));
		assertTrue(printed.contains("Y2024M01D01W2h06-Y2024M01D01W2h18 (Y2024M01D01h06/h12)\n"));
		assertTrue(printed.contains("Y2024M12D31W3h23-Y2025M01D01W4 (M12h23)\n"));
	}
}
