/*
 * Stores a date as epoch milliseconds and converts it into the day numbers, text and flags the
 * element model uses. The Object constructor reads Date and Long input as instants but other
 * numbers as day counts, adding a twelve-hour shift. getLongValue removes that shift, and
 * getNumberValue turns the instant back into a day number. Text comes from the optional formatter,
 * else from the default DateFormatter.
 */
package de.evbenia.model.elements.entities;

import de.evbenia.core.utils.DateUtil;
import de.evbenia.model.evaluation.formatting.DateFormatter;
import de.evbenia.model.evaluation.formatting.IEvalResultFormatter;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;

import java.util.Calendar;
import java.util.Date;

import javafx.beans.binding.ObjectExpression;

public class DateElement implements IPrimitiveElement {

	public static final DateElement DEFAULT = new DateElement(1970, 1, 1);

	final static long OFFSET = 1000l * 60 * 60 * 12;

	private long longvalue;

	public ObjectExpression<IEvalResultFormatter> formatter;

	public DateElement(Object value) {
		if (value instanceof IEntryWrapper) {
			value = ((IEntryWrapper) value).getValue();
		}

		// This subtraction and the OFFSET added at the end cancel, so a Date is stored at exactly
		// its getTime value.
		if (value instanceof Date) {
			this.longvalue = ((Date) value).getTime();
			this.longvalue -= OFFSET;

		} else if (value instanceof Long) {
			this.longvalue = (Long) value;

		} else if (value instanceof Double) {
			this.longvalue = ((Double) value).longValue();

		} else {
			long time = 0l;

			// Day counts become floor(n) times 86,400,000 ms minus DateUtil.getOffset for that
			// instant; null, strings and other input start from 0. With a zero offset, Integer 1
			// ends as 86,400,000 + 43,200,000 = 129,600,000.
			if (value instanceof Number) {
				time = Math.round((Math.floor(((Number) value).longValue()) * 1000l * 60l * 60l * 24));

			} else if (value instanceof IElement) {
				time = Math.round((Math.floor(((IElement) value).getNumberValue().longValue()) * 1000l * 60l * 60l * 24));
			}

			this.longvalue = time;
			this.longvalue -= DateUtil.getOffset(longvalue);
		}
		this.longvalue += OFFSET;
	}

	public DateElement(int year, int month, int day) {
		final Calendar cal = Calendar.getInstance();
		cal.set(year, month - 1, day, 12, 0, 0);
		longvalue = cal.getTimeInMillis();
		// Calendar.set keeps the current milliseconds, so the value is rounded to the nearest
		// whole hour to drop them. This constructor sets noon itself and adds no OFFSET.
		longvalue = -(-Math.round((1.0 * longvalue) / (60l * 60l * 1000l))) * (60l * 60l * 1000l);
	}

	@Override
	public TypeDefinition getType() {
		return BaseTypeFactory.getDateType();
	}

	@Override
	public Object getValue() {
		return new Date(longvalue);
	}

	@Override
	public boolean getBooleanValue() {
		return !isDefault();
	}

	@Override
	public Number getNumberValue() {
		// Computes floor((longvalue + getOffset) / 86,400,000) as a Double; 129,600,000 with a
		// zero offset gives floor(1.5) = 1.
		return (Math.floor(
				(1.0 * (longvalue + DateUtil.getOffset(longvalue)))
				/ (1000d * 60 * 60 * 24)));
	}

	public long getLongValue() {
		return longvalue - OFFSET;
	}

	@Override
	public boolean isIntegerType() {
		return true;
	}

	@Override
	public boolean isDefault() {
		// Default means strictly within the first 24 hours after the epoch in UTC. DEFAULT, local
		// noon on 1970-01-01, falls there for any zone offset between minus and plus twelve hours.
		return (0 < longvalue && longvalue < 1000l * 60 * 60 * 24) ? true : false;
	}

	public String getElementPresentation() {
		if (isDefault()) {
			return "0";
		}

		final Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(longvalue);

		final StringBuilder builder = new StringBuilder();
		builder.append("date(").append(cal.get(Calendar.YEAR)).append(", ").append(cal.get(Calendar.MONTH) + 1).append(", ").append(cal.get(Calendar.DAY_OF_MONTH)).append(")");
		return builder.toString();
	}

	@Override
	public String getStringValue() {
		if (isDefault()) {
			return "";
		}
		return formatted(this);
	}

	private String formatted(DateElement element) {
		IEvalResultFormatter fmt = formatter != null ? formatter.get() : null;
		return fmt != null ? fmt.format(element) : element.toString();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof DateElement)) return false;
		// Both sides are formatted with this element's formatter, so two instants on the same day
		// are equal when that format shows only the date.
		return formatted(this).equals(formatted((DateElement) obj));
	}

	@Override
	public int hashCode() {
		return getNumberValue().intValue();
	}

	@Override
	public int getCheckSum() {
		return (int) getLongValue();
	}

	@Override
	public int compareTo(IElement o) {
		if (o instanceof DateElement) {
			return longvalue < ((DateElement) o).longvalue ? -1 :
					longvalue == ((DateElement) o).longvalue ? 0 : 1;
		}
		// Against other element types, only whole day numbers are compared.
		final long ours = getNumberValue().longValue();
		final long other = o.getNumberValue().longValue();

		return ours < other ? -1 :
			ours == other ? 0 : 1;
	}


	@Override
	public String toString() {
		return DateFormatter.getDefault().format(this);
	}
}
