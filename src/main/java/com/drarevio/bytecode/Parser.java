/*
 * Decodes a binary program from a ByteBuffer into a Program: an int statement count, then for each
 * statement a token-count byte and that many tokens, each a kind byte followed by a payload that
 * depends on the kind. Kinds and value types are read as enum ordinals through enumAt, and
 * payloads are read by the Value subclass that Values.Value.create picks. Once a statement is
 * stored, a leading Label token records the label id against the statement index. A leading Func
 * token records a Function with that index as its entry plus its parameter ids. The result lives
 * in the public program field, which each parse call replaces.
 */
package com.drarevio.bytecode;

import com.drarevio.bytecode.Values.Token;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public final class Parser {
	/**
	 * Set at the start of parse, so after a failed parse it holds the statements read so far, with
	 * a null in the slot of the statement that failed.
	 */
	public Program program = null;

	public Parser() {}

	/**
	 * Maps a raw byte to an enum constant by ordinal; a negative or too-large index becomes an
	 * IllegalArgumentException instead of an array index error. With TokenKind, 4 gives Label and
	 * 16 throws.
	 */
	private static <E extends Enum<E>> E enumAt(final E[] values, final int index) {
		if (index < 0 || index >= values.length) {
			throw new IllegalArgumentException("Invalid index: " + index);
		}
		return values[index];
	}

	public final void parse(final ByteBuffer buffer) {
		program = new Program();

		final int count = buffer.getInt();
		if (count < 0) {
			throw new IllegalArgumentException("Negative statement count: " + count);
		}
		// every statement takes at least one byte
		if (count > buffer.remaining()) {
			throw new BufferUnderflowException();
		}

		program.statements = new ArrayList<>(count);

		for (int i = 0; i < count; ++i) {
			try {

				// Placeholder so index i exists; the set call below replaces it once the tokens
				// are read.
				program.statements.add(null);

				// Signed byte, so a statement holds at most 127 tokens and a negative count reads
				// as none.
				final byte tokenCount = buffer.get();

				final List<Token<?>> toks = new ArrayList<>();
				for (int k = 0; k < tokenCount; ++k) {
					final Token.TokenKind kind = enumAt(Token.TokenKind.values(), buffer.get());
					Token<?> tok = null;
					switch (kind) {

						case Goto:
						case Print:
						case Exec:
						case If:
						case Func:
						case Call:
						case Ret:
						case LessThan:
						case GreaterThan:
						case NotEqual:
						case Label:
						case End:
							// don't need any value, just say that it's here
							tok = new Token<>(kind, null);
							break;
						case String: {
							// The type byte picks which Value subclass reads the payload; a String
							// type byte reads an int length and that many UTF-8 bytes.
							final Values.Value<String> val = (Values.Value<String>)Values.Value.create(enumAt(Values.ValueType.values(), buffer.get()));
							val.readFrom(buffer);
							tok = new Token<>(Token.TokenKind.String, val);
							break;
						}
						case Number: {
							// For example, type byte 1 (Int) reads a four-byte int; Char and
							// String types are read but then reach the default branch and throw.
							final Values.ValueType valType = enumAt(Values.ValueType.values(), buffer.get());
							final Values.Value<?> val = Values.Value.create(valType);
							val.readFrom(buffer);
							switch (valType) {
								case Byte:
									tok = new Token<Byte>(Token.TokenKind.Number, (Values.Value<Byte>) val);
									break;
								case Short:
									tok = new Token<Short>(Token.TokenKind.Number, (Values.Value<Short>) val);
									break;
								case Int:
									tok = new Token<Integer>(Token.TokenKind.Number, (Values.Value<Integer>) val);
									break;
								case Long:
									tok = new Token<Long>(Token.TokenKind.Number, (Values.Value<Long>) val);
									break;
								case ByteArray:
									tok = new Token<byte[]>(Token.TokenKind.Number, (Values.Value<byte[]>) val);
									break;
								case IntArray:
									tok = new Token<int[]>(Token.TokenKind.Number, (Values.Value<int[]>) val);
									break;
								default: throw new RuntimeException("");
							}
							break;
						}
						case Operator: {
							// Operator payload is a single byte with no type byte before it.
							final Values.Value<Byte> val = (Values.Value<Byte>) Values.Value.create(Values.ValueType.Byte);
							val.readFrom(buffer);
							tok = new Token<Byte>(Token.TokenKind.Operator, val);
							break;
						}
						case Identifier: {
							// stored as an int id if >= 0; a negative value means a string name follows
							final Values.Value<Integer> val = (Values.Value<Integer>) Values.Value.create(Values.ValueType.Int);
							val.readFrom(buffer);
							// For example, an id of -1 is followed by a length-prefixed string,
							// and the token holds that name instead of the number.
							if (val.toInt() < 0) {
								final Values.Value<String> val2 = (Values.Value<String>) Values.Value.create(Values.ValueType.String);
								val2.readFrom(buffer);
								tok = new Token<String>(Token.TokenKind.Identifier, val2);
							} else {
								tok = new Token<Integer>(Token.TokenKind.Identifier, val);
							}
							break;
						}
						default: throw new RuntimeException();
					}
					toks.add(tok);
				}

				program.statements.set(i, new Program.Statement(toks));
				// A statement with no tokens stays empty, and run skips it.
				if (toks.isEmpty())
					continue;

				// Only the first token decides registration, and other leading kinds register
				// nothing; both branches read toks.get(1), so a Label or Func alone in its
				// statement throws IndexOutOfBoundsException.
				switch (toks.get(0).kind) {
					case Label:
						final Token<Integer> lbl = (Token<Integer>)toks.get(1);
						// Label ids must be unique; the value stored is the statement index, so a
						// label in statement 7 maps to 7.
						if (program.labels.containsKey(lbl.value.getValue()))
							throw new RuntimeException();
						program.labels.put(lbl.value.getValue(), i);
						break;
					case Func:
						final Program.Function func = new Program.Function();
						func.entry = i;
						final Token<Integer> fid = (Token<Integer>)toks.get(1);
						for (int k = 2; k < toks.size(); ++k) {
							final Token<Integer> p = (Token<Integer>)toks.get(k);
							func.params.add(p.value.getValue());
						}
						// Unlike labels, a repeated function id replaces the earlier Function
						// without error.
						program.functions.put(fid.value.getValue(), func);
						break;
				}
			}
			catch (Exception e) {

				throw e;
			}
		}
	}
}
