package com.galvenor.appgratis.core;

import java.util.Calendar;
import java.util.Date;

/**
 * Expiry rule that is either a fixed duration in milliseconds (TIME) or the start of the next
 * calendar slot (EVERY). The type decides which of time and every is set, and the other stays
 * null.
 */
public class TTL {
	public enum Type {
		TIME, EVERY
	}

	public enum Every {
		/**
		 * Letters are case-sensitive: 'm' is a minute, 'M' a month and 'D' a day.
		 */
		SECOND('s'), MINUTE('m'), HOUR('h'), DAY('D'), WEEK('W'), MONTH('M'), YEAR(
				'Y');

		private final char digit;

		private Every(char digit) {
			this.digit = digit;
		}

		public char getDigit() {
			return digit;
		}

		/**
		 * Any char without a match, including a lowercase 'd', throws IllegalArgumentException.
		 */
		public static Every fromDigit(char digit) {
			for (Every every : values()) {
				if (every.digit == digit) {
					return every;
				}
			}

			throw new IllegalArgumentException("No Every found for the digit : "
					+ digit);
		}
	}

	private Type type;
	private Every every;
	private Long time;


	/**
	 * Constructor to create time to alive with a period on time.
	 * 
	 * @param time
	 *            time to alive in milliseconds
	 * @throws IllegalArgumentException
	 *             time not > 0
	 */
	public TTL(long time) {
		if (time <= 0) {
			throw new IllegalArgumentException(
					"Invalid time; must strictly positive : " + time);
		}

		this.type = Type.TIME;
		this.time = time;
	}

	/**
	 * Constructor to create a time to alive relative to calendar.
	 * 
	 * @param every
	 *            see {@link Every} for more details.
	 */
	public TTL(Every every) {
		if (every == null) {
			throw new NullPointerException("every null");
		}

		this.type = Type.EVERY;
		this.every = every;
	}

	/**
	 * Constructor to create time to alive from string literal. Allows two
	 * formats:
	 * <ul>
	 * <li>digits only: a time in milliseconds</li>
	 * <li>a single letter, case-sensitive, as defined in {@link Every}:
	 * 's', 'm', 'h', 'D', 'W', 'M' or 'Y'</li>
	 * </ul>
	 * Leading and trailing spaces are ignored.
	 * 
	 * @param string_ttl
	 *            the string to parse
	 * @throws NullPointerException
	 *             string_ttl is null
	 * @throws IllegalArgumentException
	 *             unknown format or unknown letter.
	 */
	public TTL(String string_ttl) throws IllegalArgumentException {
		if (string_ttl == null) {
			throw new NullPointerException(
					"la chaîne représentant le TTL est vide");
		}

		final String trim_time_to_live;

		trim_time_to_live = string_ttl.trim();
		// Digits only, with no sign, so a negative time cannot be parsed. A value beyond
		// Long.MAX_VALUE throws NumberFormatException, which is itself an
		// IllegalArgumentException.
		if (trim_time_to_live.matches("[0-9]+")) {
			this.type = Type.TIME;
			this.time = Long.parseLong(trim_time_to_live);
		} else if (trim_time_to_live.matches("[a-zA-Z]")) {
			// Exactly one letter is allowed, and an unknown letter throws from fromDigit.
			this.type = Type.EVERY;
			this.every = Every.fromDigit(trim_time_to_live.charAt(0));
		} else {
			throw new IllegalArgumentException("Unrecognized ttl : "
					+ trim_time_to_live);
		}	
	}

	public Type getType() {
		return type;
	}

	public Every getEvery() {
		return every;
	}

	public Long getTime() {
		return time;
	}

	public boolean is(Type _t) {
		return (this.type == _t);
	}

	/**
	 * refDate must not be null; only its millisecond value is used as the reference.
	 */
	public boolean isAliveFromDate(Date refDate) {
		return isAliveFromTimestamp(refDate.getTime());
	}
	/**
	 * Return true if now is at or after the next alive date computed from the
	 * reference time. See {@link #getNextAliveDate(long)}.
	 * 
	 * @param ref_time_milli
	 *            the reference time
	 * @return true if now is not before the next alive date.
	 */

	public boolean isAliveFromTimestamp(long ref_time_milli) {
		final Date now_time;
		final Date next_time;

		now_time = new Date();
		next_time = getNextAliveDate(ref_time_milli);
		
		// Also true at exactly the threshold instant, since equality counts as alive.
		return (now_time.compareTo(next_time) >= 0);
	}

	/**
	 * Return the date of the next occurence given the ref_time. 
	 * See {@link #isAliveFromTimestamp(long)}.
	 * For a time TTL, the time is added to ref_time_milli; for a calendar TTL,
	 * the date is moved to the start of the next calendar slot. Example:
	 * <ul>
	 * <LI>if ref_timemilli is <em>31/05/09 18:30</em> and the TTL is
	 * <em>D</em> then the next alive date is : <em>01/06/09</em> 0h00min00s
	 * </ul>
	 * @param ref_time_milli
	 *            a time in ms.
	 * @return the new date calculated from ref_time_milli offsetting with the
	 *         TTL.
	 */
	public Date getNextAliveDate(long ref_time_milli) {
		Date result;

		result = null;
		// Every constructor sets type, so one branch always runs and result is never left null.
		switch (type) {
		case TIME:
			result = getNextTimeAliveForTimestamp(ref_time_milli);
			break;
		case EVERY:
			result = getNextEveryAliveForTimestamp(ref_time_milli);
			break;
		}

		return result;
	}

	/**
	 * Maps this TTL to a Calendar field constant; a TIME TTL maps to MILLISECOND.
	 */
	public int getCalendarUnit() {
		int result;

		if (type.equals(Type.TIME)) {
			result = Calendar.MILLISECOND;
		} else {
			switch (every) {
			case SECOND: {
				result = Calendar.SECOND;
				break;
			}
			case MINUTE: {
				result = Calendar.MINUTE;
				break;
			}
			case HOUR: {
				result = Calendar.HOUR_OF_DAY;
				break;
			}
			case DAY: {
				result = Calendar.DAY_OF_YEAR;
				break;
			}
			case WEEK: {
				result = Calendar.WEEK_OF_YEAR;
				break;
			}
			case MONTH: {
				result = Calendar.MONTH;
				break;
			}
			case YEAR: {
				result = Calendar.YEAR;
				break;
			}
			// Unreachable for the seven Every values.
			default: {
				result = Calendar.MILLISECOND;
				break;
			}
			}
		}

		return result;
	}

	/**
	 * Add this TTL time (as milli second) to the timestamp given as parameter.
	 * 
	 * @param ref_time_milli
	 *            la date relative to this TTL
	 *            
	 * @return the new date calculated from ref_time_milli offsetting with the
	 *         TTL as time interval duration.
	 */
	private Date getNextTimeAliveForTimestamp(long ref_time_milli) {
		final Date result;
		final long ms_result;

		// Example: a ref of 1000 and a time of 500 give a date at 1500 ms.
		ms_result = ref_time_milli + time;
		result = new Date(ms_result);

		return result;
	}

	/**
	 * Create the new next slot threshold Date. 
	 * See {@link #isAliveFromTimestamp(long)}.
	 * @param ref_time_milli
	 *            is reference time in ms.
	 * @return a date calculated relative to the calendar unit of this TTL
	 */
	private Date getNextEveryAliveForTimestamp(long ref_time_milli) {
		Date result;
		Calendar cal;
		int cal_unit;

		// Calendar.getInstance uses the default time zone and locale, so slot boundaries such as
		// midnight or the week start follow the device settings.
		cal = Calendar.getInstance();
		cal.setTimeInMillis(ref_time_milli);
		cal_unit = getCalendarUnit();
		result = getThresholdDateWithUnit(cal, cal_unit);

		return result;
	}

	/**
	 * Create the new next slot threshold Date: clears the fields of cal
	 * depending on calendarUnit, then adds one calendarUnit.
	 * See: {@link #isAliveFromTimestamp(long)}.
	 * @param cal
	 *            is the point of reference
	 * @param calendarUnit
	 *            is used to iterate from ref_time_milli
	 * @return a date calculated relative to
	 *         <STRONG>calendarUnit</STRONG>
	 */
	private Date getThresholdDateWithUnit(Calendar cal, int calendarUnit) {
		// These tests rely on Calendar field constants being numbered from coarse to fine (YEAR=1,
		// MONTH=2, DAY_OF_YEAR=6, SECOND=13, MILLISECOND=14), so a coarser unit passes more of
		// them and clears more fields.
		if (calendarUnit <= Calendar.SECOND) {
			cal.set(Calendar.MILLISECOND, 0);
		}
		if (calendarUnit <= Calendar.MINUTE) {
			cal.set(Calendar.SECOND, 0);
		}
		if (calendarUnit <= Calendar.HOUR_OF_DAY) {
			cal.set(Calendar.MINUTE, 0);
		}
		if (calendarUnit <= Calendar.DAY_OF_YEAR) {
			cal.set(Calendar.HOUR_OF_DAY, 0);
		}
		if (calendarUnit <= Calendar.WEEK_OF_YEAR) {
			cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
		}
		if (calendarUnit <= Calendar.MONTH) {
			cal.set(Calendar.DAY_OF_MONTH, cal
					.getActualMinimum(Calendar.DAY_OF_MONTH));
		}
		if (calendarUnit <= Calendar.YEAR) {
			cal.set(Calendar.DAY_OF_YEAR, cal
					.getActualMinimum(Calendar.DAY_OF_YEAR));
		}
		
		// Example: 31/05/09 18:30 with DAY is cleared to 31/05/09 00:00, then one DAY_OF_YEAR is
		// added, rolling over to 01/06/09 00:00.
		cal.add(calendarUnit, 1);

		return cal.getTime();
	}

	@Override
	public String toString() {
		StringBuilder sb;

		sb = new StringBuilder();

		// The output is the form TTL(String) parses back: the milliseconds as digits, or the
		// single Every letter.
		switch (type) {
		case TIME: {
			sb.append(time);
			break;
		}
		case EVERY: {
			sb.append(every.getDigit());
			break;
		}
		}

		return sb.toString();
	}	
}
