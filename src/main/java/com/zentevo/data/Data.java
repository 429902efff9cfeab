package com.zentevo.data;

import com.prinofen.util.control.FT;
import com.zentevo.framework.TechnicalException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.lang.reflect.Array;
import java.util.Date;
import java.util.StringTokenizer;

import org.apache.log4j.Category;

/**
 * An <code>IData</code> implementation holding a typed value and its quality.
 *
 */
public class Data implements IData, Externalizable {

	/**
	 * Logger for this class
	 */
	static Category	cat = Category.getInstance(Data.class.getName());

	private static final long serialVersionUID = 10000L;
	private int quality;

	private int type;

	private Object value;

	private long longValue;

	private float floatValue;

	private boolean signed = true;

	/**   Class variable cache   */
	private static Class dataClassCache;
	/**   Class variable cache   */
	private static Class stringClassCache;
	/**   Class variable cache   */
	private static Class booleanClassCache;
	/**   Class variable cache   */
	private static Class byteClassCache;
	/**   Class variable cache   */
	private static Class shortClassCache;
	/**   Class variable cache   */
	private static Class integerClassCache;
	/**   Class variable cache   */
	private static Class longClassCache;
	/**   Class variable cache   */
	private static Class floatClassCache;
	/**   Class variable cache   */
	private static Class doubleClassCache;
	/**   Class variable cache   */
	private static Class dateClassCache;

	//*********************
	// PUBLIC CONSTRUCTORS
	//*********************

	/**
	 * Default constructor.
	 * <p>
	 * By default, an <code>IData</code> is not an array.
	 */
	public Data() {
		super();
		this.type = IData.TYPE_NULL;
		this.quality = 2;
		this.longValue = 0;
		this.floatValue = 0;
		this.value = null;
		return;
	}

	//*******************
	// PUBLIC METHODS
	//*******************

	/**
	 * Returns a clone of this Data.
	 *
	 * @return
	 *      A copy of this Data
	 */
	public Object clone() {
		Data out = new Data();
		try {
			// Set native values.
			out.type = type;
			out.quality = quality;
			out.floatValue = floatValue;
			out.longValue = longValue;
			out.signed = signed;
			// Set the object value with a copy of the original.
			if (this.value != null) {
				// A Double is copied directly, and a String is shared. Every other value is
				// deep-copied by serializing it, so it must be serializable or clone throws
				// DataInternalError.
				if (this.type == IData.TYPE_DOUBLE) {
					out.value = new Double(((Double)value).doubleValue());
				} else if ( type == IData.TYPE_STRING ) {
					out.value = value;
				} else {
					ByteArrayOutputStream bufferOut =
						new ByteArrayOutputStream();
					ObjectOutputStream fluxOut =
						new ObjectOutputStream(bufferOut);
					fluxOut.writeObject(this.value);
					fluxOut.close();
					ByteArrayInputStream bufferIn =
						new ByteArrayInputStream(
							bufferOut.toByteArray());
					ObjectInputStream fluxIn =
						new ObjectInputStream(bufferIn);
					out.value = fluxIn.readObject();
					fluxIn.close();
				}
			}
		} catch (Exception e) {
			throw new DataInternalError(
				"Data.copy: exception: " + e);
		}
		return out;
	}
	/**
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		// The hash code for this object is equal to the hash code
		// of the inner object
		if ( this.value != null ) {
			// When there is no object value, the hash falls back to the low 32 bits of longValue.
			return this.value.hashCode();
		} else {
			return (int)this.longValue;
		}
	}

	/**
	 * Determines is two <code>Data</code> are equal.
	 * <p>
	 * Type, quality, signedness and value are compared.
	 *
	 * @param obj
	 *            the <code>Data</code> to compare to this
	 *            <code>Data</code> .
	 * @return <code>true</code> if both objects have equal values and
	 *         <code>false</code> otherwise.
	 */
	public boolean equals(Object obj) {
		// If the compared object is null return false
		if ( obj == null ) return false;
		// If the compared object is not a Data return false
		if ( ! (obj instanceof Data) ) return false;
		Data in = (Data) obj;
		// Compare quick some values.
		int type = this.getValueType();
		// getValueType may resolve TYPE_OBJECT here, so comparing an object Data can change its
		// stored type.
		if ( type != in.getValueType() ) return false;
		if ( this.quality != in.quality ) return false;
		if ( this.signed != in.signed ) return false;
		switch (type) {
			case TYPE_NULL :
				return true;
			case TYPE_DOUBLE :
				// A DOUBLE is compared by its Double object, as hashCode; without one, by
				// longValue as the types below.
				if ( this.value != null || in.value != null ) {
					return this.value != null && this.value.equals(in.value);
				}
			case TYPE_BOOLEAN :
			case TYPE_BYTE :
			case TYPE_SHORT :
			case TYPE_INT :
			case TYPE_LONG :
				// These types are compared by longValue only.
				if ( this.longValue == in.longValue ) return true;
				return false;
			case TYPE_FLOAT :
				if ( this.floatValue == in.floatValue ) return true;
				return false;
			case TYPE_DATE :
			case TYPE_TOD :
			case TYPE_DT :
			case TYPE_TIME :
				if ( this.longValue == in.longValue ) return true;
				return false;
			default:
				if ( this.value == null && in.value == null ) {
					return true;
				} else {
					// Arrays, strings and objects are compared by their getString text. If only
					// one side is null this calls getString on it.
					if ( this.getString().equals(in.getString()) ) {
						return true;
					}
					return false;
				}
		}
	}

	/**
	 * If this <code>Data</code> references a boolean value, it is modified. Otherwise a
	 * previous value is deleted.
	 *
	 * @param value
	 *            the new boolean value.
	 */
	public void setBoolean(boolean value) {
		this.type = IData.TYPE_BOOLEAN;
		if (value) {
			this.longValue = (long) 1;
			this.floatValue = (float) 1;
		} else {
			this.longValue = (long) 0;
			this.floatValue = (float) 0;
		}
		this.value = null;
		return;
	}

	/**
	 * If this <code>Data</code> references a byte value, it is modified. Otherwise a previous value is deleted.
	 *
	 * @param value
	 *            the new byte value
	 */
	public void setByte(byte value) {
		this.type = IData.TYPE_BYTE;
		if ( ! this.signed && value < 0) {
			// When unsigned, a negative byte is mapped into 0..255, so -1 becomes 255 + (-1) + 1 =
			// 255. floatValue still receives the signed value, -1.0.
			this.longValue = 255 + value + 1;
		} else {
			this.longValue = (long) value;
		}
		this.floatValue = (float) value;
		this.value = null;
		return;
	}

	/**
	 * If this <code>Data</code> references a short value, it is modified. Otherwise
	 * a previous value is deleted.
	 *
	 * @param value
	 *            the new short value
	 */
	public void setShort(short value) {
		this.type = IData.TYPE_SHORT;
		if ( ! this.signed && value < 0) {
			// When unsigned, a negative short is mapped into 0..65535, so -2 becomes 65534.
			// floatValue stays signed.
			this.longValue = 65535 + value + 1;
		} else {
			this.longValue = (long) value;
		}
		this.floatValue = (float) value;
		this.value = null;
		return;
	}

	/**
	 * If this <code>Data</code> references an int value, it is modified. Otherwise previous value is deleted.
	 *
	 * @param value
	 *            the new int value
	 */
	public void setInt(int value) {
		this.type = IData.TYPE_INT;
		if ( ! this.signed && value < 0) {
			// When unsigned, -1 becomes 4294967295. Here floatValue is derived from that adjusted
			// long, unlike the byte and short setters.
			this.longValue = 0xFFFFFFFFL + value + 1;
		} else {
			this.longValue = (long) value;
		}
		this.floatValue = (float) this.longValue;
		this.value = null;
		return;
	}

	/**
	 * If this <code>Data</code> references a long value, it is modified. Otherwise a previous value is deleted.
	 *
	 * @param value
	 *            the new long value
	 */
	public void setLong(long value) {
		this.type = IData.TYPE_LONG;
		this.longValue = value;
		this.floatValue = (float) value;
		this.value = null;
		return;
	}

	/**
	 * If this <code>Data</code> references a time value, it is modified. Otherwise a previous value is deleted.
	 *
	 * @param value
	 *            the new time value
	 * @param type
	 *            SCL type
	 */

	public void setTime(long value, int type) {
		switch (type) {
			case IData.TYPE_DATE :
			case IData.TYPE_TOD :
			case IData.TYPE_TIME :
				// DATE, TOD and TIME keep only the low 32 bits, so an input of -1 is stored as
				// 4294967295. DT keeps all 64 bits.
				this.longValue = value & 0xffffffffL;
				this.type = type;
				this.value = null;
				break;
			case IData.TYPE_DT :
				this.longValue = value;
				this.type = type;
				this.value = null;
				break;
			default :
				throw new IllegalArgumentException("Wrong second argument, not a time");
		}
	}

	/**
	 * If this <code>Data</code> references a float value, it is modified. Otherwise
	 * a previous value is deleted.
	 *
	 * @param value
	 *            the new float value
	 */
	public void setFloat(float value) {
		this.type = IData.TYPE_FLOAT;
		this.floatValue = value;
		// Math.round on a float yields an int, so longValue is limited to the int range. For
		// example, 2.5f gives 3.
		this.longValue = (long)Math.round(value);
		this.value = null;
		return;
	}

	/**
	 * If this <code>Data</code> references a double value, it is modified.
	 * Otherwise a previous value is deleted.
	 *
	 * @param value
	 *            the new double value
	 */
	public void setDouble(double value) {
		this.type = IData.TYPE_DOUBLE;
		this.floatValue = (float) value;
		// Math.round on a double rounds half up, so 2.5 gives 3 and -2.5 gives -2. The exact value
		// is kept in the Double object.
		this.longValue = Math.round(value);
		this.value = new Double(value);
		return;
	}

	/**
	 * If this <code>Data</code> references a string value, it is modified. Otherwise
	 * a previous value is deleted.
	 *
	 * @param value
	 *            the new string value
	 */
	public void setString(String value) {
		// A failed numeric parse is ignored and falls through to the
		// type specific parsing below.
		try {
			if ( cat.isDebugEnabled() ) cat.debug(
				"Data.setString() with value " + value + " with type " + this.type);
			// A non-null value skips this block and goes to the type-specific parsing below. An
			// untyped Data becomes a string. Any other type with no object value is parsed as a
			// scalar number.
			if ( this.value == null ) {
				if ( this.type == IData.TYPE_NULL ) {
					this.value = value;
					this.type = IData.TYPE_STRING;
				} else {
					// A non-numeric string throws here, and the outer catch sends it on to the
					// type-specific branches. This is how time strings for DATE, TOD, DT and TIME
					// reach their parsers.
					this.floatValue = Float.valueOf(value).floatValue();
					try {
						// A decimal text such as "12.7" fails the long parse and falls back to
						// rounding the float, which gives 13.
						this.longValue = (Long.valueOf(value)).longValue();
						// Unsigned negatives are wrapped into the unsigned range of the current
						// type. For example, "-1" on an unsigned short becomes 65535. LONG and the
						// other types keep the negative value.
						if ( ! signed && longValue < 0 ) {
							switch ( this.type ) {
								case TYPE_BYTE :
									longValue = longValue + 256;
									break;
								case TYPE_SHORT :
									longValue = longValue + 65536;
									break;
								case TYPE_INT :
									longValue = longValue + 4294967296L;
									break;
							}
						}
					} catch (Exception e) {
						this.longValue = Math.round(this.floatValue);
					}
				}
				return;
			}
		} catch (Exception e) {
		}
		try {
			// This is reached when a DOUBLE already holds a Double, or when the scalar parse above
			// failed. A bad number is dropped silently and handled by the later branches.
			if (this.type == IData.TYPE_DOUBLE) {
				this.value = Double.valueOf(value);
				this.floatValue = ((Double) this.value).floatValue();
				try {
					// An integral text keeps its exact long. Otherwise the double is rounded.
					this.longValue = Long.valueOf(value).longValue();
				} catch (Exception e) {
					this.longValue = Math.round(((Double) this.value).doubleValue());
				}
				return;
			}
		} catch (Exception e) {
		}
		try {
			if ( this.type == IData.TYPE_STRING ) {
				this.value = value;
				return;
			}
			if (this.type == IData.TYPE_BOOLEAN_ARRAY) {
				// The bytes come from the platform default charset, and any nonzero byte is true.
				// An existing array keeps its length: shorter input pads with false, and longer
				// input is cut off.
				byte[] temp_buffer = value.getBytes();
				boolean[] temp_value;
				int i;
				int j;
				int len;

				// Compare array length in buffer with current value.
				if (this.value != null) {
					len = ((boolean[]) this.value).length;
				} else {
					len = temp_buffer.length;
					this.value = new boolean[len];
				}

				// Set values.
				temp_value = (boolean[]) this.value;
				for (i = 0; i < len; i++) {
					if (temp_buffer.length <= i) {
						temp_value[i] = false;
					} else {
						j = 0x000000ff & temp_buffer[i];
						if (j == 0) {
							temp_value[i] = false;
						} else {
							temp_value[i] = true;
						}
					}
				}
				return;
			}
			if (this.type == IData.TYPE_BYTE_ARRAY) {
				// As for booleans, an existing array fixes the length. Missing bytes become 0, and
				// extra bytes are ignored.
				byte[] temp_buffer = value.getBytes();
				byte[] temp_value;
				int len;

				// Compare array length in buffer with current value.
				if (this.value != null) {
					len = ((byte[]) this.value).length;
				} else {
					len = temp_buffer.length;
					this.value = new byte[len];
				}

				// Set values.
				temp_value = (byte[]) this.value;
				for (int i = 0; i < len; i++) {
					if (temp_buffer.length <= i) {
						temp_value[i] = 0;
					} else {
						temp_value[i] = temp_buffer[i];
					}
				}
				return;
			}
			if (this.type == IData.TYPE_SHORT_ARRAY) {
				char[] buffer;
				int i;
				short[] array;
				int low_bits;
				int high_bits;
				buffer = new char[value.length()];
				int length;

				// Compare array length in buffer with current value.
				if (this.value != null) {
					// An existing array keeps its length regardless of the string length.
					length = ((short[]) this.value).length;
				} else {
					// Two characters are packed into each short, with the first character in the
					// low byte. For example, "AB" gives 0x4241. With an odd length, the last short
					// holds only its low byte. Only the low 8 bits of each character are used.
					length = (buffer.length + 1) / 2;
					this.value = new short[length];
				}

				// Set values.
				array = (short[]) this.value;
				value.getChars(0, value.length(), buffer, 0);
				for (i = 0; i < length; i++) {
					if (buffer.length <= i * 2) {
						array[i] = 0;
					} else {
						low_bits = 0x000000ff & ((int) buffer[i * 2]);
						short out = (short) low_bits;
						if ((i * 2) + 1 < buffer.length) {
							high_bits =
								0x000000ff & ((int) buffer[i * 2 + 1]);
							out = (short) (out | (((short) high_bits) << 8));
						}
						array[i] = out;
					}
				}
				return;
			}
			if (this.type == IData.TYPE_INT_ARRAY) {
				int count;
				int[] temp_value;
				StringTokenizer tokenizer;

				// Tokens are split on spaces and newlines, and the array is reallocated only when
				// the token count differs. A bad token throws into the outer catch, which marks
				// the quality NOK. Elements before the bad token have already been written.
				tokenizer = new StringTokenizer(value, " \n");
				count = 0;
				if (this.value == null) {
					this.value = new int[tokenizer.countTokens()];
				} else {
					if (((int[]) this.value).length != tokenizer.countTokens()) {
						this.value = new int[tokenizer.countTokens()];
					}
				}
				temp_value = (int[]) this.value;
				while (tokenizer.hasMoreTokens()) {
					temp_value[count] = Integer.parseInt(tokenizer.nextToken());
					count++;
				}
				return;
			}
			if (this.type == IData.TYPE_LONG_ARRAY) {
				int count;
				long[] temp_value;
				StringTokenizer tokenizer;

				// The same tokenizing and resizing rules apply as for int arrays.
				tokenizer = new StringTokenizer(value, " \n");
				count = 0;
				if (this.value == null) {
					this.value = new long[tokenizer.countTokens()];
				} else {
					if (((long[]) this.value).length != tokenizer.countTokens()) {
						this.value = new long[tokenizer.countTokens()];
					}
				}
				temp_value = (long[]) this.value;
				while (tokenizer.hasMoreTokens()) {
					temp_value[count] = Long.parseLong(tokenizer.nextToken());
					count++;
				}
				return;
			}
			if (this.type == IData.TYPE_FLOAT_ARRAY) {
				int count;
				float[] temp_value;
				StringTokenizer tokenizer;

				// The same tokenizing and resizing rules apply as for int arrays.
				tokenizer = new StringTokenizer(value, " \n");
				count = 0;
				if (this.value == null) {
					this.value = new float[tokenizer.countTokens()];
				} else {
					if (((float[]) this.value).length != tokenizer.countTokens()) {
						this.value = new float[tokenizer.countTokens()];
					}
				}
				temp_value = (float[]) this.value;
				while (tokenizer.hasMoreTokens()) {
					temp_value[count] = Float.valueOf(tokenizer.nextToken()).floatValue();
					count++;
				}
				return;
			}
			if (this.type == IData.TYPE_DOUBLE_ARRAY) {
				int count;
				double[] temp_value;
				StringTokenizer tokenizer;

				// The same tokenizing and resizing rules apply as for int arrays.
				tokenizer = new StringTokenizer(value, " \n");
				count = 0;
				if (this.value == null) {
					this.value = new double[tokenizer.countTokens()];
				} else {
					if (((double[]) this.value).length != tokenizer.countTokens()) {
						this.value = new double[tokenizer.countTokens()];
					}
				}
				temp_value = (double[]) this.value;
				while (tokenizer.hasMoreTokens()) {
					temp_value[count] = Double.valueOf(tokenizer.nextToken()).doubleValue();
					count++;
				}
				return;
			}
			if (this.type == IData.TYPE_DATE) {
				cat.debug("IData.TYPE_DATE");
				this.value = null;
				// The parsed result is cast to Integer for DATE and TOD and to Long for DT and
				// TIME. A null result throws, which the outer catch turns into a NOK quality while
				// the type is kept.
				Number nu = FT.parseValue(
					value, 8, (short) 14);
				if ( nu != null )
					this.longValue = ((Integer) nu).longValue();
				else
					throw new TechnicalException(
						"invalid format for value " + value);
				return;
			}
			if (this.type == IData.TYPE_TOD) {
				cat.debug("IData.TYPE_TOD");
				this.value = null;
				Number nu = FT.parseValue(
					value, 8, (short) 15);
				if ( nu != null )
					this.longValue = ((Integer) nu).longValue();
				else
					throw new TechnicalException(
						"invalid format for value " + value);
				return;
			}
			if (this.type == IData.TYPE_DT) {
				cat.debug("IData.TYPE_DT");
				this.value = null;
				Number nu = FT.parseValue(
					value, 8, (short) 16);
				if ( nu != null )
					this.longValue = ((Long) nu).longValue();
				else
					throw new TechnicalException(
						"invalid format for value " + value);
				return;
			}
			if (this.type == IData.TYPE_TIME) {
				cat.debug("IData.TYPE_TIME");
				this.value = null;
				Number nu = FT.parseValue(
					value, 7, (short) 10);
				if ( nu != null )
					this.longValue = ((Long) nu).longValue();
				else
					throw new TechnicalException(
						"invalid format for value " + value);
				return;
			}
		} catch (Exception e) {
			// Any parse failure leaves the type unchanged and only sets the quality to NOK.
			cat.error("Error writing Data object : " + e);
			this.setQuality(IData.QUALITY_NOK);
			return;
		}

		// Every type without a dedicated branch ends up here and becomes a plain string, for
		// example OBJECT or STRING_ARRAY.
		this.value = value;
		this.type = IData.TYPE_STRING;
		return;
	}

	/**
	 * If this <code>Data</code> references a boolean array value, it is modified. Otherwise a previous value is deleted.
	 *
	 * @param value
	 *            the new boolean array value
	 */
	public void setBooleanArray(boolean[] value) {
		this.type = IData.TYPE_BOOLEAN_ARRAY;
		this.value = value;
		return;
	}

	/**
	 * If this <code>Data</code> references a byte array value, it is modified.
	 * Otherwise a previous value is deleted.
	 *
	 * @param value
	 *            the new byte array value
	 */
	public void setByteArray(byte[] value) {
		this.type = IData.TYPE_BYTE_ARRAY;
		this.value = value;
		return;
	}

	/**
	 * If this <code>Data</code> references a short array value, it is modified.
	 * Otherwise a previous value is deleted.
	 *
	 * @param value
	 *            the new short array value
	 */
	public void setShortArray(short[] value) {
		this.type = IData.TYPE_SHORT_ARRAY;
		this.value = value;
		return;
	}

	/**
	 * If this <code>Data</code> references an integer array value, it is modified.
	 * Otherwise a previous value is deleted.
	 *
	 * @param value
	 *            the new integer array value
	 */
	public void setIntArray(int[] value) {
		this.type = IData.TYPE_INT_ARRAY;
		this.value = value;
		return;
	}

	/**
	 * If this <code>Data</code> references a long array value , it is modified.
	 * Otherwise a previous value is deleted.
	 *
	 * @param value
	 *            the new long array value
	 */
	public void setLongArray(long[] value) {
		this.type = IData.TYPE_LONG_ARRAY;
		this.value = value;
		return;
	}

	/**
	 * If this <code>Data</code> references a float array value, it is modified.
	 * Otherwise a previous value is
	 * deleted.
	 *
	 * @param value
	 *            the new float array value
	 */
	public void setFloatArray(float[] value) {
		this.type = IData.TYPE_FLOAT_ARRAY;
		this.value = value;
		return;
	}

	/**
	 * If this <code>Data</code> references a double array value, it is modified.
	 * Otherwise a previous value is
	 * deleted.
	 *
	 * @param value
	 *            the new double array value
	 */
	public void setDoubleArray(double[] value) {
		this.type = IData.TYPE_DOUBLE_ARRAY;
		this.value = value;
		return;
	}

	/**
	 * If this <code>Data</code> references a string array value, it is modified.
	 * Otherwise a previous value is
	 * deleted.
	 *
	 * @param value
	 *            the new string array value
	 */
	public void setStringArray(String[] value) {
		this.type = IData.TYPE_STRING_ARRAY;
		this.value = value;
		return;
	}

	/**
	 * Returns the type of this <code>Data</code> as a constant defined in a class implementing <code>IData</code>.
	 *
	 * @return An integer corresponding to the type of the object in this <code>Data</code>.
	 * @see #setValueType(int)
	 */
	public int getValueType() {
		// TYPE_OBJECT is resolved lazily from the runtime class of an array value, and the result
		// is written back into type. Any other object stays TYPE_OBJECT.
		if (this.type != TYPE_OBJECT) {
			return this.type;
		}
		if (this.value instanceof boolean[]) {
			this.type = TYPE_BOOLEAN_ARRAY;
			return this.type;
		}
		if (this.value instanceof byte[]) {
			this.type = TYPE_BYTE_ARRAY;
			return this.type;
		}
		if (this.value instanceof short[]) {
			this.type = TYPE_SHORT_ARRAY;
			return this.type;
		}
		if (this.value instanceof int[]) {
			this.type = TYPE_INT_ARRAY;
			return this.type;
		}
		if (this.value instanceof long[]) {
			this.type = TYPE_LONG_ARRAY;
			return this.type;
		}
		if (this.value instanceof float[]) {
			this.type = TYPE_FLOAT_ARRAY;
			return this.type;
		}
		if (this.value instanceof double[]) {
			this.type = TYPE_DOUBLE_ARRAY;
			return this.type;
		}
		if (this.value instanceof String[]) {
			this.type = TYPE_STRING_ARRAY;
			return this.type;
		}
		return TYPE_OBJECT;
	}

	/**
	 * Sets the type of this <code>Data</code> to the specific one.
	 *
	 * @param value
	 *            Constant defining the type in a class implementing <code>IData</code>. Here
	 *            is an exemple for the <code>Data</code> implementation:
	 *            <ul><li><code>TYPE_NULL</code></li><li><code>
	 *            TYPE_BYTE_ARRAY</code></li><li><code>TYPE_DOUBLE</code></li><li><code>
	 *            TYPE_STRING</code></li></ul>
	 * @see #getValueType()
	 */
	public void setValueType(int value) {
		this.type = value;
	}

	/**
	 * Sets the type of the object contains in this <code>Data</code> between Java and non-Java
	 * sources.
	 *
	 * @param newSigned
	 *            <code>true</code> means Java type sources
	 *            and <code>false</code> means non-Java type sources.
	 * @see #isSignedType()
	 */

	public void setSignedType(boolean newSigned) {
		this.signed = newSigned;
	}

	/**
	 * Evaluates if the type of the object contains in this <code>Data</code> comes from Java
	 * or non-Java sources.
	 *
	 * @return <code>true</code> when Java type sources
	 *         and <code>false</code> otherwise.
	 */
	public boolean isSignedType() {
		return this.signed;
	}

	/**
	 * Returns the boolean from this <code>Data</code> if this <code>Data </code> references a
	 * boolean.
	 *
	 * If this <code>Data</code> references a
	 * numeric value, then a true result is any nonzero value. Finally, if this
	 * <code>Data</code> references a string, then true is returned if the
	 * string is "true" (ignoring case) or a nonzero number.
	 *
	 * @return the boolean value of this <code>Data</code>.
	 *
	 * @exception TypeMismatch
	 *                the value of this <code>Data</code> has no boolean representation.
	 */
	public boolean getBoolean() throws TypeMismatch {
		// Case of an empty object
		if (this.value == null) {
			// Scalar values are true when longValue is nonzero.
			if (this.longValue != 0) {
				return true;
				} else {
				return false;
			}
		}
		Object temp_value = this.value;
		boolean result = false;
		switch (this.getValueType()) {
			case TYPE_BOOLEAN_ARRAY :
				// Array types use only their first element. An empty array throws
				// ArrayIndexOutOfBoundsException rather than TypeMismatch.
				result = ((boolean[]) temp_value)[0];
				break;
			case TYPE_BYTE_ARRAY :
				result = (((byte[]) temp_value)[0] == (byte) 0x00 ? false : true);
				break;
			case TYPE_SHORT_ARRAY :
				result = (((short[]) temp_value)[0] == (short) 0x0000 ? false : true);
				break;
			case TYPE_INT_ARRAY :
				result = (((int[]) temp_value)[0] == (int) 0x00000000 ? false : true);
				break;
			case TYPE_LONG_ARRAY :
				result = (((long[]) temp_value)[0] == (long) 0x0000000000000000L ? false : true);
				break;
			case TYPE_FLOAT_ARRAY :
				result = (((float[]) temp_value)[0] == (float) 0 ? false : true);
				break;
			case TYPE_DOUBLE :
				result = (((Double) temp_value).doubleValue() == (double) 0 ? false : true);
				break;
			case TYPE_DOUBLE_ARRAY :
				result = (((double[]) temp_value)[0] == (double) 0 ? false : true);
				break;
			case TYPE_STRING :
				try {
					// Boolean.valueOf does not throw and is true only for "true" ignoring case.
					// For any other text, the numeric test below decides, so "2" is true and "abc"
					// is false.
					result = Boolean.valueOf((String) temp_value).booleanValue();
				} catch (NumberFormatException e) {
					result = false;
				}
				if (result) {
					return result;
				}
				if (((String) temp_value).equals("false")) {
					return false;
				}
				try {
					result =
						( new Double((String) temp_value).doubleValue() ==
							(double) 0 ? false : true );
				} catch (Exception e) {
				}
				return result;
			default :
			// A TYPE_BOOLEAN with no object value has already returned above, so this case is
			// reached only when an object value is present.
			case TYPE_BOOLEAN:
			case TYPE_STRING_ARRAY:
			case TYPE_NULL:
			case TYPE_OBJECT:
			case TYPE_DATE :
			case TYPE_TOD :
			case TYPE_DT :
			case TYPE_TIME :
				cat.error(
					"type mismatch type = " + this.getValueType() + " Data = " + this.toString());
				throw new TypeMismatch();
		}
		return result;
	}

	/**
	 * Returns the array of boolean values if this <code>Data</code> references one, otherwise
	 * a one-element array holding <code>getBoolean()</code>.
	 *
	 * @return the boolean values of this <code>Data</code>.
	 * @exception TypeMismatch
	 *                this <code>Data</code> is empty or has no boolean representation.
	 */
	public boolean[] getBooleanArray() throws TypeMismatch {
		if (this.value instanceof boolean[]) {
			return (boolean[]) this.value;
		}

		if ( this.type == IData.TYPE_NULL ) {
			throw new TypeMismatch();
		}

		boolean[] result = new boolean[1];

		result[0] = this.getBoolean();

		return result;
	}

	/**
	 * Obtains specified value, <code>byte</code>, from this <code>Data</code> object
	 * if referenced object is <code>byte</code> or <code>byte[]</code>.
	 * <p>
	 * If this <code>Data</code> object references a numeric value of any type
	 * other than <code>byte</code>, this method performs a bit cast to
	 * <code>byte</code> whenever possible (in this case it collapses new bits).
	 *
	 * @return Specified value from this <code>Data</code> object.
	 * @exception TypeMismatch
	 *                referenced object has no <code>byte</code> representation.
	 */
	public byte getByte() throws TypeMismatch {
		// Case of an empty object
		if (this.value == null) {
			// A scalar is returned by truncating longValue, so an unsigned byte stored as 255
			// comes back as -1.
			return (byte) this.longValue;
		}
		Object temp_value = this.value;
		byte result;
		switch (this.getValueType()) {
			case TYPE_BOOLEAN_ARRAY :
				result = (((boolean[]) temp_value)[0] ? (byte) 1 : (byte) 0);
				break;
			case TYPE_BYTE_ARRAY :
				result = ((byte[]) temp_value)[0];
				break;
			case TYPE_SHORT_ARRAY :
				result = (byte) ((((short[]) temp_value)[0]));
				break;
			case TYPE_INT_ARRAY :
				result = (byte) ((((int[]) temp_value)[0]));
				break;
			case TYPE_LONG_ARRAY :
				result = (byte) ((((long[]) temp_value)[0]));
				break;
			case TYPE_FLOAT_ARRAY :
				result = (byte) ((((float[]) temp_value)[0]));
				break;
			case TYPE_DOUBLE :
				// DOUBLE is rounded before narrowing, while the array types are truncated by the
				// cast.
				result = (byte) Math.round(((Double) temp_value).doubleValue());
				break;
			case TYPE_DOUBLE_ARRAY :
				result = (byte) ((((double[]) temp_value)[0]));
				break;
			case TYPE_STRING :
				try {
					// Parsing is strict, so "300" or "1.0" throw TypeMismatch.
					result = Byte.parseByte((String) temp_value);
				} catch (NumberFormatException e) {
					cat.error(
						"Error getting byte from string " + (String) temp_value);
					throw new TypeMismatch();
				}
				break;
			default :
			case TYPE_BOOLEAN :
			case TYPE_STRING_ARRAY :
			case TYPE_NULL :
			case TYPE_OBJECT :
			case TYPE_DATE :
			case TYPE_TOD :
			case TYPE_DT :
			case TYPE_TIME :
				cat.error("type mismatch type = " + this.getValueType());
				throw new TypeMismatch();
		}
		return result;
	}

	/**
	 * Returns the array of <code>byte</code> values if this <code>Data</code> references a <code>
	 * byte</code> array or a string, otherwise a one-element array holding <code>getByte()</code>.
	 *
	 * @return the <code>byte</code> values of this
	 *         <code>Data</code>.
	 * @exception TypeMismatch
	 *                the value has no byte representation.
	 */
	public byte[] getByteArray() throws TypeMismatch {
		if (this.value instanceof byte[]) {
			return (byte[]) this.value;
		} else if (this.value instanceof String) {
			// A string is returned as bytes in the platform default charset, not through getByte.
			return ((String) this.value).getBytes();
		}
		byte[] result = new byte[1];

		result[0] = this.getByte();

		return result;
	}

	/**
	 * Obtains specified value, <code>short</code>, from this <code>Data</code>
	 * object if referenced object is <code>byte</code>, <code>short</code> or <code>
	 * byte[]</code>.
	 * <p>
	 * If this <code>Data</code> object references a numeric value of any type
	 * other than <code>short</code>, this method performs a bit cast to <code>
	 * short</code> whenever possible (in this case it collapses new bits).
	 *
	 * @return Specified value from this <code>Data</code> object.
	 * @exception TypeMismatch
	 *                referenced object has no short representation.
	 */
	public short getShort() throws TypeMismatch {
		// Case of an empty object
		if (this.value == null) {
			// This truncates the same way as getByte, so an unsigned 65535 comes back as -1.
			return (short) this.longValue;
			}
		Object temp_value = this.value;
		Short result; // for String parsing
		switch (this.getValueType()) {
			case TYPE_BOOLEAN_ARRAY :
				return (((boolean[]) temp_value)[0] ? (short) 1 : (short) 0);
			case TYPE_BYTE_ARRAY :
				return ((byte[]) temp_value)[0];
			case TYPE_SHORT_ARRAY :
				return ((short[]) temp_value)[0];
			case TYPE_INT_ARRAY :
				return (short) ((((int[]) temp_value)[0]));
			case TYPE_LONG_ARRAY :
				return (short) ((((long[]) temp_value)[0]));
			case TYPE_FLOAT_ARRAY :
				return (short) ((((float[]) temp_value)[0]));
			case TYPE_DOUBLE :
				return (short) Math.round(((Double) temp_value).doubleValue());
			case TYPE_DOUBLE_ARRAY :
				return (short) ((((double[]) temp_value)[0]));
			case TYPE_STRING :
				try {
					result = Short.parseShort((String) temp_value);
				} catch (NumberFormatException e) {
					cat.error( "Error getting short from string "
						+ (String) temp_value, e );
					throw new TypeMismatch();
				}
				return result.shortValue();
			default :
			case TYPE_BOOLEAN :
			case TYPE_STRING_ARRAY :
			case TYPE_NULL :
			case TYPE_OBJECT :
			case TYPE_DATE :
			case TYPE_TOD :
			case TYPE_DT :
			case TYPE_TIME :
				cat.error("type mismatch type = " + this.getValueType());
				throw new TypeMismatch();
		}
	}

	/**
	 * Returns the array of <code>short</code> values if this <code>Data</code>
	 * references one, otherwise a one-element array holding <code>getShort()</code>.
	 *
	 * @return the <code>short</code> values of this <code>
	 *   Data</code>.
	 * @exception TypeMismatch
	 *                the value has no short representation.
	 */
	public short[] getShortArray() throws TypeMismatch {
		if (this.value instanceof short[]) {
			return (short[]) this.value;
		}

		short[] result = new short[1];

		result[0] = this.getShort();

		return result;
	}

	/**
	 * Returns the specified <code>int</code> value if this <code>Data</code>
	 * references a numeric value.
	 *
	 * @return a copy of this <code>int</code> from this <code>Data</code>.
	 * @exception TypeMismatch
	 *                the value of this <code>Data</code> does not have an int
	 *                representation.
	 */
	public int getInt() throws TypeMismatch {
		// Case of an empty object
		if (this.value == null) {
			// This truncates to the low 32 bits, so an unsigned 4294967295 comes back as -1.
			return (int) this.longValue;
		}
		Object temp_value = this.value;
		int result; // for string parsing
		switch (this.getValueType()) {
			case TYPE_BOOLEAN_ARRAY :
				result = (((boolean[]) temp_value)[0] ? 1 : 0);
				return result;
			case TYPE_BYTE_ARRAY :
				result = (int) ((((byte[]) temp_value)[0]));
				return result;
			case TYPE_SHORT_ARRAY :
				result = (int) ((((short[]) temp_value)[0]));
				return result;
			case TYPE_INT_ARRAY :
				result = ((int[]) temp_value)[0];
				return result;
			case TYPE_LONG_ARRAY :
				result = (int) ((((long[]) temp_value)[0]));
				return result;
			case TYPE_FLOAT_ARRAY :
				result = (int) ((((float[]) temp_value)[0]));
				return result;
			case TYPE_DOUBLE :
				result = (int) Math.round(((Double) temp_value).doubleValue());
				return result;
			case TYPE_DOUBLE_ARRAY :
				result = (int) ((((double[]) temp_value)[0]));
				return result;
			case TYPE_STRING :
				try {
					result = Integer.parseInt((String) temp_value);
				} catch (NumberFormatException e) {
					cat.error( "Error getting int from string "
						+ (String) temp_value, e );
					throw new TypeMismatch();
				}
				return result;
			case TYPE_BOOLEAN :
			case TYPE_STRING_ARRAY :
			case TYPE_NULL :
			case TYPE_OBJECT :
			case TYPE_DATE :
			case TYPE_TOD :
			case TYPE_DT :
			case TYPE_TIME :
			default :
				cat.error("type mismatch type = " + this.getValueType());
				throw new TypeMismatch();
		}
	}

	/**
	 * Returns the array of <code>int</code> values if this <code>Data</code> references
	 * one, otherwise a one-element array holding <code>getInt()</code>.
	 *
	 * @return the <code>int</code> values of this <code>
	 *   Data</code>.
	 * @exception TypeMismatch
	 *                the value has no int representation.
	 */
	public int[] getIntArray() throws TypeMismatch {
		if (this.value instanceof int[]) {
			return (int[]) this.value;
		}

		int[] result = new int[1];

		result[0] = this.getInt();

		return result;
	}

	/**
	 * Returns the specified long value if this <code>Data</code> references a
	 * numeric value, otherwise this method throw the <code>TypeMismatch</code>
	 * exception.
	 *
	 * @return a copy of this long from this <code>Data</code>.
	 * @exception TypeMismatch
	 *                the value of this <code>Data</code> has no long representation.
	 */
	public long getLong() throws TypeMismatch {
		// Case of an empty object
		if (this.value == null) {
			return this.longValue;
		}
		Object temp_value = this.value;
		long result; // for string parsing
		switch (this.getValueType()) {
			case TYPE_BOOLEAN_ARRAY :
				result = (((boolean[]) temp_value)[0] ? 1 : 0);
				return result;
			case TYPE_BYTE_ARRAY :
				result = (long) ((((byte[]) temp_value)[0]));
				return result;
			case TYPE_SHORT_ARRAY :
				result = (long) ((((short[]) temp_value)[0]));
				return result;
			case TYPE_INT_ARRAY :
				result = (long) ((((int[]) temp_value)[0]));
				return result;
			case TYPE_LONG_ARRAY :
				result = ((long[]) temp_value)[0];
				return result;
			case TYPE_FLOAT_ARRAY :
				result = (long) ((((float[]) temp_value)[0]));
				return result;
			case TYPE_DOUBLE :
				result = Math.round(((Double) temp_value).doubleValue());
				return result;
			case TYPE_DOUBLE_ARRAY :
				result = (long) ((((double[]) temp_value)[0]));
				return result;
			case TYPE_STRING :
				try {
					result = Long.parseLong((String) temp_value);
				} catch (NumberFormatException e) {
					cat.error( "Error getting long from string "
						+ (String) temp_value, e );
					throw new TypeMismatch();
				}
				return result;
			case TYPE_BOOLEAN :
			case TYPE_STRING_ARRAY :
			case TYPE_NULL :
			case TYPE_OBJECT :
			case TYPE_DATE :
			case TYPE_TOD :
			case TYPE_DT :
			case TYPE_TIME :
			default :
				cat.error("type mismatch type = " + this.getValueType());
				throw new TypeMismatch();
		}
	}


	/**
	 * Returns the specified long time value if this <code>Data</code> references a
	 * time value, otherwise this method throw the <code>TypeMismatch</code>
	 * exception.
	 *
	 * @return an encoded long time from this <code>Data</code>.
	 * @exception TypeMismatch
	 *                the value of this <code>Data</code> is not a time value.
	 */
	public long getTime() throws TypeMismatch {
		// This reads the raw type field, so a time type set through setValueType is accepted even
		// without a value.
		switch (this.type) {
			case IData.TYPE_DATE :
			case IData.TYPE_TOD :
			case IData.TYPE_DT :
			case IData.TYPE_TIME :
					return this.longValue;
			default :
				throw new TypeMismatch();
		}
	}


	/**
	 * Returns the array of <code>long</code> values if this <code>Data</code>
	 * references one, otherwise a one-element array holding <code>getLong()</code>.
	 *
	 * @return the <code>long</code> values of this
	 *         <code>Data</code>.
	 * @exception TypeMismatch
	 *                the value has no long representation.
	 */
	public long[] getLongArray() throws TypeMismatch {
		if (this.value instanceof long[]) {
			return (long[]) this.value;
		}

		long[] result = new long[1];

		result[0] = this.getLong();

		return result;
	}

	/**
	 * Returns the specified <code>float</code> value if this <code>Data</code>
	 * references a
	 * numeric value.
	 *
	 * @return a copy of this <code>float</code> from this <code>Data</code>.
	 * @exception TypeMismatch
	 *                the value of this <code>Data</code> does not have an float
	 *                representation.
	 */
	public float getFloat() throws TypeMismatch {
		// Case of an empty object
		if (this.value == null) {
			// For scalars this returns the stored floatValue. For a byte, short or int given when
			// unsigned, floatValue may still hold the signed input.
			return this.floatValue;
		}
		Object temp_value = this.value;
		switch (this.getValueType()) {
			case TYPE_BOOLEAN_ARRAY :
				return (((boolean[]) temp_value)[0] ? 1 : 0);
			case TYPE_BYTE_ARRAY :
				return (int) ((((byte[]) temp_value)[0]));
			case TYPE_SHORT_ARRAY :
				return (int) ((((short[]) temp_value)[0]));
			case TYPE_INT_ARRAY :
				return ((int[]) temp_value)[0];
			case TYPE_LONG_ARRAY :
				return ((long[]) temp_value)[0];
			case TYPE_FLOAT_ARRAY :
				return ((float[]) temp_value)[0];
			case TYPE_DOUBLE :
				return (float) ((Double) temp_value).doubleValue();
			case TYPE_DOUBLE_ARRAY :
				return (float) ((((double[]) temp_value)[0]));
			case TYPE_STRING:
				return Float.valueOf((String) temp_value).floatValue();
			case TYPE_BOOLEAN :
			case TYPE_STRING_ARRAY :
			case TYPE_NULL :
			case TYPE_OBJECT :
			case TYPE_DATE :
			case TYPE_TOD :
			case TYPE_DT :
			case TYPE_TIME :
			default :
				cat.error("type mismatch type = " + this.getValueType());
				throw new TypeMismatch();
		}
	}

	/**
	 * Returns the array of <code>float</code> values if this <code>Data</code>
	 * references one, otherwise a one-element array holding <code>getFloat()</code>.
	 *
	 * @return the <code>float</code> values of this <code>
	 *   Data</code>.
	 * @exception TypeMismatch
	 *                the value has no float representation.
	 */
	public float[] getFloatArray() throws TypeMismatch {
		if (this.value instanceof float[]) {
			return (float[]) this.value;
		} else {
			float[] result = new float[1];
			result[0] = this.getFloat();
			return result;
		}
	}

	/**
	 * Returns the specified <code>double</code> value if this <code>Data</code>
	 * references a
	 * numeric value.
	 *
	 * @return a copy of this <code>double</code> from this <code>Data</code>.
	 * @exception TypeMismatch
	 *                the value of this <code>Data</code> does not have an double
	 *                representation.
	 */
	public double getDouble() throws TypeMismatch {
		int type = this.getValueType();
		// Case of an empty object
		if (this.value == null) {
			switch ( type ) {
				case IData.TYPE_BOOLEAN :
					return this.longValue != 0 ? 1 : 0;
				case IData.TYPE_BYTE :
				case IData.TYPE_SHORT :
				case IData.TYPE_INT :
				case IData.TYPE_LONG :
					return this.longValue;
				case IData.TYPE_FLOAT :
					// The float goes through its decimal text so that 0.1f gives 0.1 rather than
					// 0.10000000149011612.
					return Double.valueOf(Float.toString(this.floatValue)).doubleValue();
				case IData.TYPE_DOUBLE :
				default:
					// A DOUBLE with no object value only has the rounded longValue left to return.
					return this.longValue;
			}
			} else {
			switch (type) {
				case TYPE_BOOLEAN_ARRAY :
					return (((boolean[]) this.value)[0] ? 1 : 0);
				case TYPE_BYTE_ARRAY :
					return ((byte[]) this.value)[0];
				case TYPE_SHORT_ARRAY :
					return ((short[]) this.value)[0];
				case TYPE_INT_ARRAY :
					return ((int[]) this.value)[0];
				case TYPE_LONG_ARRAY :
					return (((long[]) this.value)[0]);
				case TYPE_FLOAT_ARRAY :
					return (((float[]) this.value)[0]);
				case TYPE_DOUBLE :
					return ((Double) this.value).doubleValue();
				case TYPE_DOUBLE_ARRAY :
					return (((double[]) this.value)[0]);
				case TYPE_STRING :
					// A non-numeric string throws NumberFormatException here, not TypeMismatch.
					return Double.valueOf((String)this.value).doubleValue();
				case TYPE_BOOLEAN :
				case TYPE_STRING_ARRAY :
				case TYPE_NULL :
				case TYPE_OBJECT :
				case TYPE_DATE :
				case TYPE_TOD :
				case TYPE_DT :
				case TYPE_TIME :
				default :
					cat.error("type mismatch type = " + this.getValueType());
					throw new TypeMismatch();
			}
		}
	}

	/**
	 * Returns the array of <code>double</code> values if this <code>Data</code>
	 * references one, otherwise a one-element array holding <code>getDouble()</code>.
	 *
	 * @return the <code>double</code> values of this <code>
	 *   Data</code>.
	 * @exception TypeMismatch
	 *                the value has no double representation.
	 */
	public double[] getDoubleArray() throws TypeMismatch {
		if (this.value instanceof double[]) {
			return (double[]) this.value;
		}

		double[] result = new double[1];

		result[0] = this.getDouble();

		return result;
	}

	/**
	 * This method converts this <code>Data</code> to a <code>String</code>.
	 *
	 * @return the value of this <code>Data</code> as a string.
	 */
	public String getString() {
		String result;
		int type = this.getValueType();
		switch ( type ) {
			case IData.TYPE_BOOLEAN :
				// A boolean prints as "1" or "0", not as "true" or "false".
				result = Long.toString(this.longValue);
				break;
			case IData.TYPE_BYTE :
			case IData.TYPE_SHORT :
			case IData.TYPE_INT :
			case IData.TYPE_LONG :
			{
				int index;
				result = Long.toString(this.longValue);
				index = result.indexOf("L");
				if ( index > 0 ) result = result.substring(0, index);
				break;
			}
			case IData.TYPE_FLOAT:
				result = Float.toString(this.floatValue);
				break;
			case IData.TYPE_DOUBLE:
				// This requires a Double object. A DOUBLE with no object value throws
				// NullPointerException here.
				result = ((Double)this.value).toString();
				break;
			case IData.TYPE_DATE :
			case IData.TYPE_TOD :
			case IData.TYPE_DT :
			case IData.TYPE_TIME :
				result = this.getString(this.value, type);
				break;
			case IData.TYPE_STRING:
				result = (String) this.value;
				break;
			default :
				result = this.getString(this.value, type);
				break;
		}
		return result;
	}

	/**
	 * Returns an array of <code>String</code> values representing this
	 * <code>Data</code> object value.
	 *
	 * @return the string value into an array of String.
	 */
	public String[] getStringArray() throws TypeMismatch {
		if (this.value instanceof String[]) {
			return (String[]) this.value;
		}

		String[] result = new String[1];

		result[0] = this.getString();

		return result;
	}

	/**
	 * Sets the value of <code>IData</code> data with the data
	 * implementation. Prefer to use the <code>setBoolean</code>,
	 * <code>setString</code>, or an other method rather than copy directly an
	 * other <code>IData</code> object.
	 *
	 * @param value
	 *            this is the instance which contain value of the
	 *            <code>Data</code>.
	 */
	public void setData(IData value)
	{
		// Any IData other than Data throws ClassCastException. The value reference is shared, not
		// copied, and signed is not copied.
		Data in = (Data)value;
		this.quality = in.quality;
		this.floatValue = in.floatValue;
		this.longValue = in.longValue;
		this.type = in.type;
		this.value = in.value;
		return;
	}

	/**
	 * Sets the value of this <code>Data</code> from an object, the type
	 * being chosen from the class of the object.
	 *
	 * @param value
	 *            the object holding the new value, or <code>null</code>
	 *            to empty this <code>Data</code>.
	 */
	public void setObject(Object value) throws IllegalArgumentException {
		if ( value == null ) {
			this.floatValue = 0;
			this.longValue = 0;
			this.type = IData.TYPE_NULL;
			this.value = null;
			return;
		}
		Class cls = value.getClass();
		Class testedClass;
		// Matching uses exact class equality, so subclasses fall through to TYPE_OBJECT. The
		// cached Class objects are filled on first use.
		if ( (testedClass = dataClassCache) == null) {
			try {
				testedClass = Class.forName("com.zentevo.data.Data");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			dataClassCache = testedClass;
		}
		if ( cls.equals(testedClass) ) {
			// A Data argument is copied through setData, so its signed flag is not taken over.
			this.setData((Data)value);
		} else {
			if ( (testedClass = stringClassCache) == null) {
				try {
					testedClass = Class.forName("java.lang.String");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
				stringClassCache = testedClass;
			}
			if ( cls.equals(testedClass) ) {
				// setString interprets the text according to the current type, so a typed Data
				// parses it instead of becoming a string.
				this.setString((String)value);
			} else {
				if ( (testedClass = booleanClassCache) == null) {
					try {
						testedClass = Class.forName("java.lang.Boolean");
					} catch (ClassNotFoundException e) {
						throw new NoClassDefFoundError(e.getMessage());
					}
					booleanClassCache = testedClass;
				}
				if ( cls.equals(testedClass) ) {
					this.longValue = ((Boolean)value).booleanValue() ? 1 : 0;
					this.floatValue = this.longValue;
					this.type = IData.TYPE_BOOLEAN;
					this.value = null;
				} else {
					if ( (testedClass = byteClassCache) == null) {
						try {
							testedClass = Class.forName("java.lang.Byte");
						} catch (ClassNotFoundException e) {
							throw new NoClassDefFoundError(e.getMessage());
						}
						byteClassCache = testedClass;
					}
					if ( cls.equals(testedClass) ) {
						this.longValue = ((Byte)value).byteValue();
						this.floatValue = this.longValue;
						this.type = IData.TYPE_BYTE;
						this.value = null;
					} else {
						if ( (testedClass = shortClassCache) == null) {
							try {
								testedClass = Class.forName("java.lang.Short");
							} catch (ClassNotFoundException e) {
								throw new NoClassDefFoundError(e.getMessage());
							}
							shortClassCache = testedClass;
						}
						if ( cls.equals(testedClass) ) {
							this.longValue = ((Short)value).shortValue();
							this.floatValue = this.longValue;
							this.type = IData.TYPE_SHORT;
							this.value = null;
						} else {
							if ( (testedClass = integerClassCache) == null) {
								try {
									testedClass = Class.forName("java.lang.Integer");
								} catch (ClassNotFoundException e) {
									throw new NoClassDefFoundError(e.getMessage());
								}
								integerClassCache = testedClass;
							}
							if ( cls.equals(testedClass) ) {
								this.longValue = ((Integer)value).intValue();
								this.floatValue = this.longValue;
								this.type = IData.TYPE_INT;
								this.value = null;
							} else {
								if ( (testedClass = longClassCache) == null) {
									try {
										testedClass = Class.forName("java.lang.Long");
									} catch (ClassNotFoundException e) {
										throw new NoClassDefFoundError(e.getMessage());
									}
									longClassCache = testedClass;
								}
								if ( cls.equals(testedClass) ) {
									// A Long is stored whole, as TYPE_LONG.
									this.longValue = ((Long)value).longValue();
									this.floatValue = this.longValue;
									this.type = IData.TYPE_LONG;
									this.value = null;
								} else {
									if ( (testedClass = floatClassCache) == null) {
										try {
											testedClass = Class.forName("java.lang.Float");
										} catch (ClassNotFoundException e) {
											throw new NoClassDefFoundError(e.getMessage());
										}
										floatClassCache = testedClass;
									}
									if ( cls.equals(testedClass) ) {
										this.floatValue = ((Float)value).floatValue();
										// A Float is truncated here, so 2.9f gives 2, whereas
										// setFloat rounds it to 3.
										this.longValue = (long)this.floatValue;
										this.type = IData.TYPE_FLOAT;
										this.value = null;
									} else {
										if ( (testedClass = doubleClassCache) == null) {
											try {
												testedClass = Class.forName("java.lang.Double");
											} catch (ClassNotFoundException e) {
												throw new NoClassDefFoundError(e.getMessage());
											}
											doubleClassCache = testedClass;
										}
										if ( cls.equals(testedClass) ) {
											// Only the Double object is kept. floatValue and
											// longValue keep their previous contents.
											this.type = IData.TYPE_DOUBLE;
											this.value = value;
										} else {
											if ( (testedClass = dateClassCache) == null) {
												try {
													testedClass = Class.forName("java.util.Date");
												} catch (ClassNotFoundException e) {
													throw new NoClassDefFoundError(e.getMessage());
												}
												dateClassCache = testedClass;
											}
											if ( cls.equals(testedClass) ) {
												// The epoch milliseconds are stored as DATE without
												// the 32-bit masking applied by setTime.
												this.longValue = ((Date)value).getTime();
												this.type = IData.TYPE_DATE;
												this.value = null;
											} else {
												this.value = value;
												this.type = IData.TYPE_OBJECT;
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return;
	}

	/**
	 * Returns the value of this <code>Data</code> as an object.
	 *
	 * @return reference on object contained in <code>IData</code>, what is
	 *         compatible with <code>getValueType()</code>.
	 */
	public Object getObject() {
		// A boolean is true only when longValue is exactly 1.
		if ( this.type == IData.TYPE_BOOLEAN )
			return new Boolean(this.longValue == 1);
		if ( this.type == IData.TYPE_BYTE )
			return new Byte((byte)this.longValue);
		if ( this.type == IData.TYPE_SHORT )
			return new Short((short)this.longValue);
		if ( this.type == IData.TYPE_INT )
			return new Integer((int)this.longValue);
		if ( this.type == IData.TYPE_FLOAT )
			return new Float(this.floatValue);
		if ( this.type == IData.TYPE_DOUBLE )
			return this.value;
		if ( this.type == IData.TYPE_DATE )
			return new Date(this.longValue);
		// LONG, TOD, DT and TIME have no object value and are returned as a Long.
		if ( this.value != null )
			return this.value;
		return new Long(this.longValue);
	}

	/**
	 * Sets this <code>Data</code> to a date value. A previous value is deleted.
	 *
	 * @param value
	 *            the new date value
	 */
	public void setDate(long value) {
		// Unlike setTime, the full 64-bit value is kept.
		this.longValue = value;
		this.floatValue = (float) value;
		this.type = IData.TYPE_DATE;
		this.value = null;
		return;
	}

	/**
	 * Returns the <code>long</code> value of this <code>Data</code> as a date.
	 *
	 * @return a copy of this <code>long</code> from this <code>Data</code>.
	 */
	public long getDate() {
		return this.longValue;
	}

	/**
	 * This method is uses by the <code>Java</code> API to get a string
	 * representation of this <code>Data</code> object. This method will display
	 * the specific value of a <code>Data</code>.
	 *
	 * @return the string representation of this <code>Data</code>.
	 */
	public String toString() {
		String value_head = new String();
		String[] displayed_values = null;
		boolean is_array = false;
		int size = 0;

		// Only array values are listed element by element. Any exception below is swallowed and
		// yields partially filled text.
		if (this.value != null) {
			is_array = this.value.getClass().isArray();
		}

		try {
			if (is_array) {
				size = Array.getLength(this.value);
				displayed_values = new String[size];
				for (int i = 0; i < displayed_values.length; i++) {
					displayed_values[i] = new String();
				}
			} else {
				displayed_values = new String[1];
				displayed_values[0] = new String();
			}

			switch (this.getValueType()) {
				case IData.TYPE_NULL :
					value_head += "null";
					// An empty Data prints as "none".
					displayed_values[0] = "none";
					break;

				case IData.TYPE_BOOLEAN :
					value_head += "boolean";
					boolean boolean_value = this.getBoolean();
					displayed_values[0] += boolean_value;
					break;

				case IData.TYPE_BYTE :
					value_head += "byte";
					byte byte_value = this.getByte();
					displayed_values[0] += byte_value;
					break;

				case IData.TYPE_SHORT :
					value_head += "short";
					short short_value = this.getShort();
					displayed_values[0] += short_value;
					break;

				case IData.TYPE_INT :
					value_head += "int";
					int integer_value = this.getInt();
					displayed_values[0] += integer_value;
					break;

				case IData.TYPE_LONG :
					value_head += "long";
					long long_value = this.getLong();
					displayed_values[0] += long_value;
					break;

				case IData.TYPE_FLOAT :
					value_head += "float";
					float float_value = this.getFloat();
					displayed_values[0] += float_value;
					break;

				case IData.TYPE_STRING :
					value_head += "string";
					String string_value = this.getString();
					displayed_values[0] += string_value;
					break;

				case IData.TYPE_DOUBLE :
					value_head += "double";
					double double_value = this.getDouble();
					displayed_values[0] += double_value;
					break;

				case IData.TYPE_BOOLEAN_ARRAY :
					value_head += "boolean array";
					boolean[] boolean_array = this.getBooleanArray();
					for (int i = 0; i < displayed_values.length; i++) {
						displayed_values[i] += boolean_array[i];
					}
					break;

				case IData.TYPE_BYTE_ARRAY :
					value_head += "byte array";
					byte[] byte_array = this.getByteArray();
					for (int i = 0; i < displayed_values.length; i++) {
						displayed_values[i] += byte_array[i];
					}
					break;

				case IData.TYPE_SHORT_ARRAY :
					value_head += "short array";
					short[] short_array = this.getShortArray();
					for (int i = 0; i < displayed_values.length; i++) {
						displayed_values[i] += short_array[i];
					}
					break;

				case IData.TYPE_INT_ARRAY :
					value_head += "int array";
					int[] integer_array = this.getIntArray();
					for (int i = 0; i < displayed_values.length; i++) {
						displayed_values[i] += integer_array[i];
					}
					break;

				case IData.TYPE_LONG_ARRAY :
					value_head += "long array";
					long[] long_array = this.getLongArray();
					for (int i = 0; i < displayed_values.length; i++) {
						displayed_values[i] += long_array[i];
					}
					break;

				case IData.TYPE_FLOAT_ARRAY :
					value_head += "float array";
					float[] float_array = this.getFloatArray();
					for (int i = 0; i < displayed_values.length; i++) {
						displayed_values[i] += float_array[i];
					}
					break;

				case IData.TYPE_STRING_ARRAY :
					value_head += "string array";
					String[] string_array = this.getStringArray();
					for (int i = 0; i < displayed_values.length; i++) {
						displayed_values[i] += string_array[i];
					}
					break;

				case IData.TYPE_DOUBLE_ARRAY :
					value_head += "double array";
					double[] double_array = this.getDoubleArray();
					for (int i = 0; i < displayed_values.length; i++) {
						displayed_values[i] += double_array[i];
					}
					break;

				case IData.TYPE_DATE :
					value_head += "Date";
					displayed_values[0] += this.getString();
					break;

				case IData.TYPE_TOD :
					value_head += "TOD";
					displayed_values[0] += this.getString();
					break;

				case IData.TYPE_DT :
					value_head += "DT";
					displayed_values[0] += this.getString();
					break;

				case IData.TYPE_TIME :
					value_head += "Time";
					displayed_values[0] += this.getString();
					break;

				default :
					value_head += "unknown";
					displayed_values[0] = "???";
					break;
			}

		} catch (Exception e) {
		}

		String buffer = "type  : ";
		if (is_array) {
			buffer += value_head + " [" + size + "]\n";
		} else {
			buffer += value_head + "\n";
		}
		buffer += " value : " + displayed_values[0];
		for (int i = 1; i < displayed_values.length; i++) {
			buffer += "\n             " + displayed_values[i];
		}
		buffer += "\n";
		return buffer;
	}

	/**
	 * <code>true</code> if this <code>
	 * Data</code> is not set, otherwise <code>false</code>.
	 *
	 * @return <code>true</code> if this <code>
	 *   Data</code> is empty and <code>false</code> otherwise.
	 */
	public boolean isEmpty() {
		if (this.type == IData.TYPE_NULL) {
			return true;
		}
		return false;
	}

	/**
	 * Returns "0" if this <code>Data</code> is empty and "1" otherwise,
	 * arrays included.
	 *
	 * @return Number of data value in this <code>Data</code>.
	 */
	public int size() {
		if (this.isEmpty()) {
			return 0;
		}
		// An array counts as a single value.
		return 1;
	}

	/**
	 * Sets the quality of this <code>Data</code> to a predefined value.
	 *
	 * @param value
	 *            an integer enclosed in this
	 *            <code>Data</code>.
	 * @see #getQuality
	 */
	public void setQuality(int value) {
		if (value == IData.QUALITY_OK) {
			// The OK and NOK bits are mutually exclusive. Other bits, such as the republished
			// flag, are preserved.
			this.quality = this.quality & ~IData.QUALITY_NOK;
			this.quality = this.quality | IData.QUALITY_OK;
		} else if (value == IData.QUALITY_NOK) {
			this.quality = this.quality & ~IData.QUALITY_OK;
			this.quality = this.quality | IData.QUALITY_NOK;
		} else {
			// Only QUALITY_OK and QUALITY_NOK are accepted.
			throw new IllegalArgumentException(
				"argument invalid in method setQuality() : "
					+ value);
		}
	}
	/**
	 * Gets the quality field of this <code>Data</code>.
	 *
	 * @return Predefined integer value.
	 * @see #setQuality
	 */
	public int getQuality() {
		// The quality is reported as NOK whenever the OK bit is not set.
		if ((this.quality & IData.QUALITY_OK) != 0) {
			return IData.QUALITY_OK;
		}
		return IData.QUALITY_NOK;
	}

	public void setRepublished(boolean flag) {
		// The republished flag is a separate bit and does not affect getQuality.
		if ( flag )
			this.quality = this.quality | IData.QUALITY_REPUBLISHED;
		else
			this.quality = this.quality & ~IData.QUALITY_REPUBLISHED;
	}

	public boolean isRepublished() {
		if ( (this.quality & IData.QUALITY_REPUBLISHED) != 0 )
			return true;
		return false;
	}

	//-------------------------------------------------------------------------
	// Public methods - Externalizable implementation
	//-------------------------------------------------------------------------
	public synchronized void readExternal(ObjectInput input) throws IOException {
		try {
			this.quality = input.readInt();
			this.type = input.readInt();
			this.floatValue = input.readFloat();
			this.longValue = input.readLong();
			this.signed = input.readBoolean();
			// The flag written by writeExternal is true when an object value follows. The fields
			// must be read in exactly the order writeExternal writes them.
			boolean hasObject = input.readBoolean();
			if ( hasObject )
				this.value = input.readObject();
			else
				this.value = null;
		} catch ( ClassNotFoundException e ) {
			// When the object's class cannot be loaded, the scalar fields read above are kept. The
			// value field keeps whatever it held before, and no exception reaches the caller.
			System.out.println(e);
		}
		return;
	}

	public synchronized void writeExternal(ObjectOutput output) throws IOException {
		output.writeInt(this.quality);
		output.writeInt(this.type);
		output.writeFloat(this.floatValue);
		output.writeLong(this.longValue);
		output.writeBoolean(this.signed);
		// This presence flag, and the object after it, must stay in the same position that
		// readExternal expects. A non-null value must be serializable, or writeObject throws.
		output.writeBoolean(this.value != null);
		if ( this.value != null )
			output.writeObject(this.value);
		return;
	}

	/**
	 * This method converts this <code>Data</code> object to a String and
	 * returns the result.
	 *
	 * @param value
	 *            word to be converted
	 * @param typeValue
	 *            Definition of type
	 * @return this data object converted to String
	 */

	private String getString(Object value, int typeValue) {
		StringBuffer result = new StringBuffer();
		int char_value;
		switch (typeValue) {
			case IData.TYPE_BYTE_ARRAY :
				byte[] byte_array = (byte[]) value;
				for (int i = 0; i < byte_array.length; i++) {
					char_value = 0x000000ff & ((int) byte_array[i]);
					// A byte of 0 or 3 ends the text, so a padded buffer stops at its first
					// terminator.
					if (char_value == 0 || char_value == 3) {
						break;
					}
					result.append((char) char_value);
				}
				break;
			case IData.TYPE_BOOLEAN_ARRAY : // getString possible for boolean
				boolean[] boolean_array = (boolean[]) value;
				for (int i = 0; i < boolean_array.length; i++) {
					result.append(boolean_array[i] ? "1" : "0");
				}
				break;
			case IData.TYPE_SHORT_ARRAY :
				short[] short_array = (short[]) value;
				for (int i = 0; i < short_array.length; i++) {
					// Each short yields its low byte first and then its high byte, which mirrors
					// the packing in setString. A 0 or 3 in either byte ends the text.
					char_value = 0x000000ff & ((int) short_array[i]);
					if (char_value == 0 || char_value == 3) {
						break;
					}
					result.append((char) char_value);
					char_value = (0x0000ff00 & ((int) short_array[i])) >> 8;
					if (char_value == 0 || char_value == 3) {
						break;
					}
					result.append((char) char_value);
				}
				break;
			case IData.TYPE_INT_ARRAY :
				int[] integer_array = (int[]) this.value;
				for (int i = 0; i < integer_array.length; i++) {
					// Numeric arrays are joined with a trailing space after each element, so {1,
					// 2} gives "1 2 ".
					result.append(integer_array[i]);
					result.append(" ");
				}
				break;
			case IData.TYPE_LONG_ARRAY :
				long[] long_array = (long[]) this.value;
				for (int i = 0; i < long_array.length; i++) {
					result.append(long_array[i]);
					result.append(" ");
				}
				break;
			case IData.TYPE_FLOAT_ARRAY :
				float[] float_array = (float[]) this.value;
				for (int i = 0; i < float_array.length; i++) {
					result.append(float_array[i]);
					result.append(" ");
				}
				break;
			case IData.TYPE_DOUBLE_ARRAY :
				double[] double_array = (double[]) this.value;
				for (int i = 0; i < double_array.length; i++) {
					result.append(double_array[i]);
					result.append(" ");
				}
				break;
			case IData.TYPE_DATE :
				// Time types are formatted from longValue. The value argument is not used for
				// them.
				return FT.formatValue(
					new Long(this.longValue), 8, (short) 14);
			case IData.TYPE_TOD :
				return FT.formatValue(
					new Long(this.longValue), 8, (short) 15);
			case IData.TYPE_DT :
				return FT.formatValue(
					new Long(this.longValue), 8, (short) 16);
			case IData.TYPE_TIME :
				return FT.formatValue(
					new Long(this.longValue), 7, (short) 7);
			default :
				// Any other type falls back to the value's own toString, or to an empty string
				// when there is no value.
				if ( this.value != null )
					return this.value.toString();
				return "";
		}
		return result.toString();
	}
}
