/*
 * Defines the enums whose ordinals the parser reads as type and kind bytes, a Token pairing a kind
 * with an optional value, and a family of typed value holders. Value.create builds a holder with a
 * default payload for a ValueType, and readFrom then replaces that payload from a ByteBuffer, with
 * strings and arrays length-prefixed through readLength. Each holder also converts its payload to
 * text, bytes, ints and other widths. String and char holders return zero for the numeric
 * conversions, and array holders report their length for numeric and text conversions.
 */
package com.drarevio.bytecode;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public final class Values {
	/**
	 * Ordinals are the type bytes in the encoded stream: Byte is 0, Int 1, Long 2, Short 3, Char
	 * 4, String 5, ByteArray 6, IntArray 7, so reordering changes the format.
	 */
	protected enum ValueType {
		Byte,
		Int,
		Long,
		Short,
		Char,
		String,
		ByteArray,
		IntArray,
	}

	/**
	 * Reads an int element count and checks it against the bytes left, dividing instead of
	 * multiplying so a huge count cannot overflow. With 10 bytes left and elementSize 4, a count
	 * of 2 passes and 3 throws BufferUnderflowException.
	 */
	private static int readLength(final ByteBuffer buffer, final int elementSize) {
		final int length = buffer.getInt();
		if (length < 0) {
			throw new IllegalArgumentException("Negative length: " + length);
		}
		if (length > buffer.remaining() / elementSize) {
			throw new BufferUnderflowException();
		}
		return length;
	}

	protected enum Operator {
		Plus,
		Minus,
		Mul,
		Div,
		Mod,
		And,
		Or,
		Xor,
		Equal,
		NotEqual,
		GreaterThan,
		LessThan,
		Not,
	}

	public static final class Token<VarType> {
		/**
		 * Ordinals are the kind bytes the parser reads, from String at 0 to Call at 15.
		 */
		public enum TokenKind {
			String,
			Number,
			Operator,
			Identifier,
			Label,
			Print,
			Goto,
			End,
			Exec,
			If,
			NotEqual,
			GreaterThan,
			LessThan,
			Func,
			Ret,
			Call,
		}

		/**
		 * Kinds without a payload are built with a null value.
		 */
		public Token(TokenKind tokenKind, Value<VarType> tokenValue) {
			kind = tokenKind;
			value = tokenValue;
		}

		public TokenKind kind;
		public Value<VarType> value;
	}

	public static abstract class Value<T> {
		protected T value = null;

		public Value(T val) {
			value = val;
		}

		public final T getValue() { return value; }
		public final void setValue(T val) { value = val; }

		/**
		 * Returns a holder with a placeholder payload that readFrom overwrites: zero numbers, an
		 * empty string, a space for Char and one-element arrays.
		 */
		public static Value<?> create(final ValueType type) {
			switch (type) {
				case Byte: return new ByteValue((byte)0);
				case Int: return new IntValue(0);
				case Long: return new LongValue(0L);
				case Short: return new ShortValue((short)0);
				case Char: return new CharValue((char)0x20);
				case String: return new StringValue("");
				case ByteArray: return new ByteArrayValue(new byte[]{ 0x00 });
				case IntArray: return new IntArrayValue(new int[]{ 0 });
			}

			throw new RuntimeException();
		}

		public abstract void readFrom(final ByteBuffer buffer);
		/**
		 * Each copy wraps the same payload reference in a new holder, so array payloads are shared
		 * between copies.
		 */
		public abstract Value<T> copy();

		/**
		 * Overrides Object.clone without calling super, so no Cloneable is needed and the result
		 * is copy().
		 */
		@Override
		public Object clone() {
			return copy();
		}

		public abstract String format(final String fmt);

		public abstract String toText();

		public abstract byte toByte();

		public abstract byte[] toBytes();

		public abstract short toShort();

		public abstract int toInt();

		public abstract int[] toInts();

		public abstract long toLong();
	}

	public static final class StringValue extends Value<String> {
		public StringValue(final String val) { super(val); }

		@Override
		public Value<String> copy() {
			return new StringValue(value);
		}

		@Override
		public byte toByte() {
			return 0;
		}

		@Override
		public short toShort() {
			return 0;
		}

		@Override
		public int toInt() {
			return 0;
		}

		@Override
		public long toLong() {
			return 0;
		}

		@Override
		public Object clone() {
			return copy();
		}

		/**
		 * Encodes as UTF-8, so multi-byte characters give more bytes than the string length.
		 */
		@Override
		public byte[] toBytes() {
			return value.getBytes(CharsetUtil.utf8Charset());
		}

		@Override
		public int[] toInts() {
			return new int[] {0};
		}

		/**
		 * The format string is ignored.
		 */
		@Override
		public String format(final String fmt) {
			return value;
		}

		@Override
		public String toText() {
			return value;
		}

		/**
		 * Reads an int byte count, then that many bytes decoded as UTF-8; a count of 2 followed by
		 * the bytes of "hi" yields "hi".
		 */
		@Override
		public void readFrom(final ByteBuffer buffer) {
			final byte[] buf = new byte[readLength(buffer, 1)];
			buffer.get(buf);
			value = new String(buf, CharsetUtil.utf8Charset());
		}
	}

	public static final class ByteValue extends Value<Byte> {
		public ByteValue(final Byte val) { super(val); }

		@Override
		public Value<Byte> copy() {
			return new ByteValue(value);
		}

		@Override
		public byte toByte() {
			return value;
		}

		/**
		 * Widening keeps the sign: a byte of -1 gives -1 here and in toInt and toLong.
		 */
		@Override
		public short toShort() {
			return value;
		}

		@Override
		public int toInt() {
			return value;
		}

		@Override
		public long toLong() {
			return value;
		}

		@Override
		public byte[] toBytes() {
			return new byte[] {value};
		}

		@Override
		public int[] toInts() {
			return new int[] {value};
		}

		@Override
		public Object clone() {
			return copy();
		}

		@Override
		public String format(final String fmt) {
			return value.toString();
		}

		@Override
		public String toText() {
			return value.toString();
		}

		@Override
		public void readFrom(final ByteBuffer buffer) {
			this.value = buffer.get();
		}
	}

	public static final class ShortValue extends Value<Short> {
		public ShortValue(final Short val) { super(val); }

		@Override
		public Value<Short> copy() {
			return new ShortValue(value);
		}

		/**
		 * Keeps the low 8 bits: 300 becomes 44.
		 */
		@Override
		public byte toByte() {
			return value.byteValue();
		}

		@Override
		public short toShort() {
			return value;
		}

		@Override
		public int toInt() {
			return value;
		}

		@Override
		public long toLong() {
			return value;
		}

		@Override
		public byte[] toBytes() {
			return new byte[] {value.byteValue()};
		}

		@Override
		public int[] toInts() {
			return new int[] {value};
		}

		@Override
		public Object clone() {
			return copy();
		}

		@Override
		public String format(final String fmt) {
			return value.toString();
		}

		@Override
		public String toText() {
			return value.toString();
		}

		@Override
		public void readFrom(final ByteBuffer buffer) {
			value = buffer.getShort();
		}
	}

	public static final class IntValue extends Value<Integer> {
		public IntValue(final Integer val) { super(val); }

		@Override
		public Value<Integer> copy() {
			return new IntValue(value);
		}

		@Override
		public byte toByte() {
			return value.byteValue();
		}

		/**
		 * Keeps the low 16 bits: 70000 becomes 4464.
		 */
		@Override
		public short toShort() {
			return value.shortValue();
		}

		@Override
		public int toInt() {
			return value;
		}

		@Override
		public long toLong() {
			return value;
		}

		@Override
		public byte[] toBytes() {
			return new byte[] {value.byteValue()};
		}

		@Override
		public int[] toInts() {
			return new int[] {value};
		}

		@Override
		public Object clone() {
			return copy();
		}

		/**
		 * Only the exact format "x" gives hex, written as the unsigned bit pattern, so -1 gives
		 * ffffffff; null or any other string gives decimal.
		 */
		@Override
		public String format(final String fmt) {
			if (null != fmt && fmt.equals("x")) {
				return Integer.toHexString(value);
			}
			return value.toString();
		}

		@Override
		public String toText() {
			return value.toString();
		}

		@Override
		public void readFrom(final ByteBuffer buffer) {
			value = buffer.getInt();
		}
	}

	public static final class LongValue extends Value<Long> {
		public LongValue(final Long val) { super(val); }

		@Override
		public Value<Long> copy() {
			return new LongValue(value);
		}

		@Override
		public byte toByte() {
			return value.byteValue();
		}

		@Override
		public short toShort() {
			return value.shortValue();
		}

		/**
		 * Keeps the low 32 bits: 4294967301 becomes 5.
		 */
		@Override
		public int toInt() {
			return value.intValue();
		}

		@Override
		public long toLong() {
			return value;
		}

		@Override
		public byte[] toBytes() {
			return new byte[] {value.byteValue()};
		}

		@Override
		public int[] toInts() {
			return new int[] {value.intValue()};
		}

		@Override
		public Object clone() {
			return copy();
		}

		/**
		 * Same rule as IntValue.format, so -1 gives sixteen f digits.
		 */
		@Override
		public String format(final String fmt) {
			if (null != fmt && fmt.equals("x")) {
				return Long.toHexString(value);
			}
			return value.toString();
		}

		@Override
		public String toText() {
			return value.toString();
		}

		@Override
		public void readFrom(final ByteBuffer buffer) {
			value = buffer.getLong();
		}
	}

	public static final class CharValue extends Value<Character> {
		public CharValue(final Character val) { super(val); }

		@Override
		public Value<Character> copy() {
			return new CharValue(value);
		}

		/**
		 * Char payloads give zero for every numeric conversion and a single zero for the array
		 * conversions.
		 */
		@Override
		public byte toByte() {
			return 0;
		}

		@Override
		public short toShort() {
			return 0;
		}

		@Override
		public int toInt() {
			return 0;
		}

		@Override
		public long toLong() {
			return 0;
		}

		@Override
		public byte[] toBytes() {
			return new byte[] { 0 };
		}

		@Override
		public int[] toInts() {
			return new int[] { 0 };
		}

		@Override
		public Object clone() {
			return copy();
		}

		@Override
		public String format(final String fmt) {
			return value.toString();
		}

		@Override
		public String toText() {
			return value.toString();
		}

		/**
		 * Reads two bytes as one UTF-16 code unit.
		 */
		@Override
		public void readFrom(final ByteBuffer buffer) {
			value = buffer.getChar();
		}
	}

	public static final class ByteArrayValue extends Value<byte[]> {
		public ByteArrayValue(final byte[] val) { super(val); }

		@Override
		public Value<byte[]> copy() {
			return new ByteArrayValue(value);
		}

		/**
		 * Numeric conversions report the array length, not its contents: {9, 9, 9} gives 3, and a
		 * 256-byte array gives 0 here after the byte cast.
		 */
		@Override
		public byte toByte() {
			return (byte)value.length;
		}

		@Override
		public short toShort() {
			return (short)value.length;
		}

		@Override
		public int toInt() {
			return value.length;
		}

		@Override
		public long toLong() {
			return value.length;
		}

		/**
		 * Returns the held array itself, so writes by the caller change this value.
		 */
		@Override
		public byte[] toBytes() {
			return value;
		}

		/**
		 * Holds only the first element, so an empty array throws ArrayIndexOutOfBoundsException.
		 */
		@Override
		public int[] toInts() {
			return new int[]{value[0]};
		}

		@Override
		public Object clone() {
			return copy();
		}

		/**
		 * Text output is the length in decimal, not the bytes.
		 */
		@Override
		public String format(final String fmt) {
			return String.valueOf(value.length);
		}

		@Override
		public String toText() {
			return String.valueOf(value.length);
		}

		/**
		 * Count prefix is in bytes, and the bytes are copied straight in.
		 */
		@Override
		public void readFrom(final ByteBuffer buffer) {
			value = new byte[readLength(buffer, 1)];
			buffer.get(value);
		}
	}

	public static final class IntArrayValue extends Value<int[]> {
		public IntArrayValue(final int[] val) { super(val); }

		@Override
		public Value<int[]> copy() {
			return new IntArrayValue(value);
		}

		@Override
		public byte toByte() {
			return (byte)value.length;
		}

		@Override
		public short toShort() {
			return (short)value.length;
		}

		@Override
		public int toInt() {
			return value.length;
		}

		@Override
		public long toLong() {
			return value.length;
		}

		/**
		 * Keeps the low byte of the first element, so 258 gives 2; an empty array throws
		 * ArrayIndexOutOfBoundsException.
		 */
		@Override
		public byte[] toBytes() {
			return new byte[]{(byte)value[0]};
		}

		@Override
		public int[] toInts() {
			return value;
		}

		@Override
		public Object clone() {
			return copy();
		}

		@Override
		public String format(final String fmt) {
			return String.valueOf(value.length);
		}

		@Override
		public String toText() {
			return String.valueOf(value.length);
		}

		@Override
		public void readFrom(final ByteBuffer buffer) {
			// Count prefix is in ints, so readLength checks four bytes per element before the loop
			// reads them.
			value = new int[readLength(buffer, 4)];
			for (int i = 0; i < value.length; ++i) {
				value[i] = buffer.getInt();
			}
		}
	}
}
