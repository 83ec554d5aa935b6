/*
 * Runs a program of token-list statements one at a time. The first token of each statement picks
 * the action, and the rest are operands: either literal values or integer-keyed identifiers looked
 * up in the current frame. A stack of frames holds the variables; Call pushes a frame bound to the
 * callee's parameters and Ret pops it, while Goto, If and Call all move a single statement index
 * that the run loop advances. Native Java methods are bound by name with registerNative and called
 * by Exec through reflection. The program field must be set before registerNative or run, and the
 * frame stack persists from one run call to the next.
 */
package com.drarevio.bytecode;

import com.drarevio.bytecode.Values.ByteArrayValue;
import com.drarevio.bytecode.Values.ByteValue;
import com.drarevio.bytecode.Values.IntArrayValue;
import com.drarevio.bytecode.Values.IntValue;
import com.drarevio.bytecode.Values.LongValue;
import com.drarevio.bytecode.Values.Operator;
import com.drarevio.bytecode.Values.ShortValue;
import com.drarevio.bytecode.Values.StringValue;
import com.drarevio.bytecode.Values.Token;
import com.drarevio.bytecode.Values.Token.TokenKind;
import com.drarevio.bytecode.Values.Value;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Stack;

public class Interpreter {
	/**
	 * Supplies statements, functions, labels and native bindings; both run and registerNative
	 * dereference it, so it has to be assigned first.
	 */
	protected Program program = null;
	/**
	 * The top of the stack is the frame every variable lookup uses; the constructor pushes the
	 * root frame at the bottom.
	 */
	private Stack<Frame> frames = new Stack<Frame>();

	/**
	 * The root frame gets return index -1; a Ret executed in it sets the statement index to -1,
	 * which the loop's increment turns back into 0.
	 */
	public Interpreter() {
		frames.add(new Frame(-1));
	}

	/**
	 * Binds the arguments and returns the callee's entry index; the caller assigns it and
	 * continues, so the loop's increment starts execution at entry + 1. The statement layout is
	 * [Call, function key, arg...]; argument i goes to parameter key params.get(i), so more
	 * arguments than parameters throws IndexOutOfBoundsException, and missing arguments leave
	 * those parameters unset.
	 */
	private int enterFunction(List<Token<?>> statement, int idx) {
		Integer key = (Integer) statement.get(1).value.getValue();
		Program.Function function = program.functions.get(key);
		List<Integer> params = function.params;
		// Records the index of the Call itself; Ret restores it, and the loop increment resumes at
		// the statement after the Call.
		Frame f = new Frame(idx);
		// Arguments are resolved before the new frame is pushed, so identifiers are looked up in
		// the caller's frame. An identifier argument puts the caller's own Value object into the
		// callee's frame, so in-place updates made by the callee show up in the caller.
		for (int i = 0; i < statement.size() - 2; i++)
			f.variables.put(params.get(i), resolveOperand(statement.get(i + 2)));
		frames.push(f);
		return function.entry;
	}

	/**
	 * An identifier token yields the current frame's variable with that key, or null if it was
	 * never assigned; any other token yields its own literal value.
	 */
	private Value<?> resolveOperand(Token<?> operand) {
		if (operand.kind == TokenKind.Identifier)
			return frames.peek().variables.get(operand.value.getValue());
		return operand.value;
	}
	/**
	 * A single argument buffer is reused for every native call, which caps natives at seven
	 * parameters; only the first params.length slots are read, so entries left from an earlier
	 * call are ignored.
	 */
	private final Object callArgs[] = new Object[7];
	/**
	 * The statement layout is [Exec, recipient identifier, native name, arg...]; argument i comes
	 * from token i + 3 and is converted to the Java type of parameter i. A non-null return value
	 * is written into the recipient's existing Value, so the recipient must already be assigned
	 * with a type matching the native's return type.
	 */
	private void callNative(List<Token<?>> statement) {
		// An unregistered name makes binding null, and the following binding.method access throws
		// NullPointerException, which is not among the wrapped exceptions.
		String name = (String) statement.get(2).value.getValue();
		Program.NativeBinding binding = program.nativeMethods.get(name);
		// The recipient is looked up by key without checking the token kind; it is only
		// dereferenced when the native returns something.
		Value<?> recipient = frames.peek().variables.get(statement.get(1).value.getValue());
		// Reflection failures, and exceptions thrown by the native itself, reach the caller
		// wrapped in a RuntimeException, like the plain RuntimeExceptions for unsupported types.
		try {
			if (binding.method != null) {
				Class<?>[] params = binding.method.getParameterTypes();
				Object[] args = callArgs;
				// Only the listed boxed or primitive integer types, String, byte[] and int[] are
				// supported; a parameter of any other type, such as boolean or double, aborts the
				// call before invocation.
				for (int i = 0; i < params.length; i++) {
					if (params[i] == Byte.class | params[i] == byte.class) {
						args[i] = resolveOperand(statement.get(i + 3)).toByte();
					} else if (params[i] == Integer.class | params[i] == int.class) {
						args[i] = resolveOperand(statement.get(i + 3)).toInt();
					} else if (params[i] == Long.class | params[i] == long.class) {
						args[i] = resolveOperand(statement.get(i + 3)).toLong();
					} else if (params[i] == Short.class | params[i] == short.class) {
						args[i] = resolveOperand(statement.get(i + 3)).toShort();
					} else if (params[i] == String.class) {
						args[i] = resolveOperand(statement.get(i + 3)).toText();
					} else if (params[i] == byte[].class) {
						args[i] = resolveOperand(statement.get(i + 3)).toBytes();
					} else if (params[i] == int[].class) {
						args[i] = resolveOperand(statement.get(i + 3)).toInts();
					} else
						throw new RuntimeException();
				}
				Object retValue = null;
				// Each arity passes exactly params.length arguments; handing invoke the whole
				// seven-slot buffer would fail for any method with fewer parameters.
				switch (params.length) {
				case 0:
					retValue = binding.method.invoke(binding.target);
					break;
				case 1:
					retValue = binding.method.invoke(binding.target, args[0]);
					break;
				case 2:
					retValue = binding.method.invoke(binding.target, args[0], args[1]);
					break;
				case 3:
					retValue = binding.method.invoke(binding.target, args[0], args[1], args[2]);
					break;
				case 4:
					retValue = binding.method.invoke(binding.target, args[0], args[1], args[2], args[3]);
					break;
				case 5:
					retValue = binding.method.invoke(binding.target, args[0], args[1], args[2], args[3], args[4]);
					break;
				case 6:
					retValue = binding.method.invoke(binding.target, args[0], args[1], args[2], args[3], args[4], args[5]);
					break;
				case 7:
					retValue = binding.method.invoke(binding.target, args[0], args[1], args[2], args[3], args[4], args[5], args[6]);
					break;
				default:
					throw new RuntimeException();
				}
				// A null return, which is also what a void method yields, leaves the recipient
				// untouched. Otherwise the branch is chosen by the recipient's current value class
				// and the return value is cast to it, so a native returning Integer into a Long
				// recipient throws ClassCastException, which propagates unwrapped.
				if (retValue != null) {
					if (recipient.getValue().getClass() == Byte.class)
						((ByteValue) recipient).setValue((Byte) retValue);
					else if (recipient.getValue().getClass() == Integer.class)
						((IntValue) recipient).setValue((Integer) retValue);
					else if (recipient.getValue().getClass() == Long.class)
						((LongValue) recipient).setValue((Long) retValue);
					else if (recipient.getValue().getClass() == Short.class)
						((ShortValue) recipient).setValue((Short) retValue);
					else if (recipient.getValue().getClass() == String.class)
						((StringValue) recipient).setValue((String) retValue);
					else if (recipient.getValue().getClass() == byte[].class)
						((ByteArrayValue) recipient).setValue((byte[]) retValue);
					else if (recipient.getValue().getClass() == String.class)
						((StringValue) recipient).setValue((String) retValue);
					else if (recipient.getValue().getClass() == int[].class)
						((IntArrayValue) recipient).setValue((int[]) retValue);
					else
						throw new RuntimeException();
				}

			} else
				throw new RuntimeException();
		} catch (SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Turns a jump-target token into a label key: if a variable with the token's key exists, its
	 * int value is the key; otherwise the token's own value is. For example, token key 5 with
	 * variable 5 holding 3 gives label key 3, and with no variable 5 it gives 5. Tokens that are
	 * not identifiers throw.
	 */
	private Integer resolveIndex(Token<?> index) {
		if (index.kind == TokenKind.Identifier) {
			Value<?> value = frames.peek().variables.get(index.value.getValue());
			if (value != null)
				return value.toInt();
			else
				return (Integer) index.value.getValue();
		}
		throw new RuntimeException();
	}

	/**
	 * An existing variable 0 is updated in place and must hold an IntValue, or the cast throws
	 * ClassCastException; otherwise a new IntValue is created. Statements then execute from index
	 * 0 until End or past the last statement.
	 */
	public final void run(int event) {
		// variable 0 of the current frame holds the run argument
		IntValue counter = (IntValue) frames.peek().variables.get(0);
		if (counter != null)
			counter.setValue(event);
		else
			frames.peek().variables.put(0, new IntValue(event));
		try {
			// idx is the program counter; every jump assigns the target index and uses continue,
			// so the increment makes execution resume one past the target. For example, a label
			// whose entry is 12 resumes at statement 13.
			for (int idx = 0; idx < program.statements.size(); idx++) {
				List<Token<?>> statement = program.statements.get(idx).tokens;
				// Null or empty statements are skipped.
				if (statement != null && statement.size() > 0) {
					Token<?> instruction = statement.get(0);

					switch (instruction.kind) {
					// Func and Label have no effect when reached by sequential flow, so execution
					// carries on into the next statement.
					case Func:
						break;
					case Call:
						idx = enterFunction(statement, idx);
						continue;
					// The return index is read before the pop because it belongs to the callee's
					// frame; after the pop the caller's frame becomes current again.
					case Ret:
						idx = frames.peek().returnIndex;
						frames.pop();
						continue;
					case Exec: {
						callNative(statement);
					}
						break;
					case Goto: {
						Integer labelIndex = resolveIndex(statement.get(1));
						// The same key may name both a variable and a label, and that ambiguity is
						// rejected; a key with no matching label makes the unboxing of labels.get
						// throw NullPointerException.
						if (frames.peek().variables.get(statement.get(1).value.getValue()) != null && program.labels.get(statement.get(1).value.getValue()) != null)
							throw new RuntimeException();
						idx = program.labels.get(labelIndex);
						continue;
					}

					// The statement layout is [If, lhs, operator ordinal, rhs, true target,
					// optional false target]. The comparison type is chosen from the lhs value's
					// class and rhs is converted to it, so an int lhs against a long rhs compares
					// after rhs.toInt().
					case If: {
						boolean result = false;
						Value<?> lhs = resolveOperand(statement.get(1));
						Value<?> rhs = resolveOperand(statement.get(3));

						// The third token holds a Byte ordinal into Operator; any operator other
						// than the four compared here leaves result false and takes the false
						// branch.
						switch (Operator.values()[(Byte) statement.get(2).value.getValue()]) {
						case Equal:
							// Equal and NotEqual treat unassigned (null) operands as values: two
							// nulls are equal, and one null differs from anything. Strings compare
							// by content through Objects.equals; a byte[] or int[] lhs throws.
							if (lhs == null && rhs == null)
								result = true;
							else if ((lhs == null && rhs != null) || (lhs != null && rhs == null))
								result = false;
							else if (lhs.getValue().getClass() == Byte.class)
								result = (lhs.toByte() == rhs.toByte());
							else if (lhs.getValue().getClass() == Integer.class)
								result = (lhs.toInt() == rhs.toInt());
							else if (lhs.getValue().getClass() == Long.class)
								result = (lhs.toLong() == rhs.toLong());
							else if (lhs.getValue().getClass() == Short.class)
								result = (lhs.toShort() == rhs.toShort());
							else if (lhs.getValue().getClass() == String.class)
								result = Objects.equals(lhs.toText(), rhs.toText());
							else
								throw new RuntimeException();
							break;
						case NotEqual:
							if (lhs == null && rhs == null)
								result = false;
							else if ((lhs == null && rhs != null) || (lhs != null && rhs == null))
								result = true;
							else if (lhs.getValue().getClass() == Byte.class)
								result = !(lhs.toByte() == rhs.toByte());
							else if (lhs.getValue().getClass() == Integer.class)
								result = !(lhs.toInt() == rhs.toInt());
							else if (lhs.getValue().getClass() == Long.class)
								result = !(lhs.toLong() == rhs.toLong());
							else if (lhs.getValue().getClass() == Short.class)
								result = !(lhs.toShort() == rhs.toShort());
							else if (lhs.getValue().getClass() == String.class)
								result = !Objects.equals(lhs.toText(), rhs.toText());
							else
								throw new RuntimeException();
							break;
						// LessThan and GreaterThan have no null handling and accept only the
						// integer types, so an unassigned operand throws NullPointerException and
						// a String lhs throws RuntimeException.
						case LessThan:
							if (lhs.getValue().getClass() == Byte.class)
								result = (lhs.toByte() < rhs.toByte());
							else if (lhs.getValue().getClass() == Integer.class)
								result = (lhs.toInt() < rhs.toInt());
							else if (lhs.getValue().getClass() == Long.class)
								result = (lhs.toLong() < rhs.toLong());
							else if (lhs.getValue().getClass() == Short.class)
								result = (lhs.toShort() < rhs.toShort());
							else
								throw new RuntimeException();
							break;
						case GreaterThan:
							if (lhs.getValue().getClass() == Byte.class)
								result = (lhs.toByte() > rhs.toByte());
							else if (lhs.getValue().getClass() == Integer.class)
								result = (lhs.toInt() > rhs.toInt());
							else if (lhs.getValue().getClass() == Long.class)
								result = (lhs.toLong() > rhs.toLong());
							else if (lhs.getValue().getClass() == Short.class)
								result = (lhs.toShort() > rhs.toShort());
							else
								throw new RuntimeException();
							break;
						}
						// A true result jumps to the target in token 4; a false result jumps to
						// token 5 if present, and otherwise execution falls through to the next
						// statement.
						if (result) {
							Integer labelIndex = resolveIndex(statement.get(4));
							if (frames.peek().variables.get(statement.get(4).value.getValue()) != null && program.labels.get(statement.get(4).value.getValue()) != null)
								throw new RuntimeException();
							idx = program.labels.get(labelIndex);
							continue;
						} else if (statement.size() > 5) {
							Integer labelIndex = resolveIndex(statement.get(5));
							if (frames.peek().variables.get(statement.get(5).value.getValue()) != null && program.labels.get(statement.get(5).value.getValue()) != null)
								throw new RuntimeException();
							idx = program.labels.get(labelIndex);
							continue;
						}
					}
						break;
					case Print: {
						// An unassigned variable resolves to null here and makes this line throw
						// NullPointerException.
						System.out.println(resolveOperand(statement.get(1)).getValue().toString());
					}
						break;
					case Label:
						break;
					// In these statements the instruction token's own value is the Operator
					// ordinal, token 1 is the destination variable key, and tokens 2 and 3 are the
					// operands.
					case Operator:
						switch (Operator.values()[(Byte) instruction.value.getValue()]) {
						// Assignment fixes the destination's type at its first assignment; later
						// assignments convert the source into that existing Value in place rather
						// than replacing it.
						case Equal: {
							Integer key = (Integer) statement.get(1).value.getValue();
							Value<?> value = resolveOperand(statement.get(2));
							// For a byte[] source with three tokens, the array is copied into the
							// destination. A fourth token is an index: a value of 0 or more reads
							// that element, and a negative value reads the length. For example,
							// source {10, 20, 30} into a new variable gives ByteValue 20 for index
							// 1 and IntValue 3 for index -1, while index 3 throws
							// ArrayIndexOutOfBoundsException.
							if (value.getValue().getClass() == byte[].class) {
								// The three-token form replaces any existing destination with the
								// copy, whatever its previous type.
								if (statement.size() == 3)
									frames.peek().variables.put(key, value.copy());
								else if (!frames.peek().variables.containsKey(key)) {
									int len = resolveOperand(statement.get(3)).toInt();
									if (len >= 0)
										frames.peek().variables.put(key, new ByteValue(value.toBytes()[len]));
									else
										frames.peek().variables.put(key, new IntValue(value.toBytes().length));
								} else {
									// For an existing destination, the element byte is widened or
									// cast to its type. An int[] destination becomes a one-element
									// array holding the sign-extended byte, and a String
									// destination becomes that single byte decoded with
									// CharsetUtil.utf8Charset().
									if (resolveOperand(statement.get(3)).toInt() >= 0) {
										byte v = value.toBytes()[resolveOperand(statement.get(3)).toInt()];
										Value<?> recipient = frames.peek().variables.get(key);
										if (recipient.getValue().getClass() == Byte.class)
											((ByteValue) recipient).setValue(v);
										else if (recipient.getValue().getClass() == Integer.class)
											((IntValue) recipient).setValue((int) v);
										else if (recipient.getValue().getClass() == Long.class)
											((LongValue) recipient).setValue((long) v);
										else if (recipient.getValue().getClass() == Short.class)
											((ShortValue) recipient).setValue((short) v);
										else if (recipient.getValue().getClass() == String.class)
											((StringValue) recipient).setValue(new String(new byte[] { v }, CharsetUtil.utf8Charset()));
										else if (recipient.getValue().getClass() == byte[].class)
											((ByteArrayValue) recipient).setValue(new byte[] { v });
										else if (recipient.getValue().getClass() == int[].class)
											((IntArrayValue) recipient).setValue(new int[] { v });
										else
											throw new RuntimeException();
									} else {
										// The length is cast narrowly for Byte, Short, String and
										// byte[] destinations, so a length of 300 stored into a
										// Byte destination becomes 44. A String destination
										// receives the decoding of that one cast byte, not the
										// decimal digits.
										int v = value.toBytes().length;
										Value<?> recipient = frames.peek().variables.get(key);
										if (recipient.getValue().getClass() == Byte.class)
											((ByteValue) recipient).setValue((byte) v);
										else if (recipient.getValue().getClass() == Integer.class)
											((IntValue) recipient).setValue(v);
										else if (recipient.getValue().getClass() == Long.class)
											((LongValue) recipient).setValue((long) v);
										else if (recipient.getValue().getClass() == Short.class)
											((ShortValue) recipient).setValue((short) v);
										else if (recipient.getValue().getClass() == String.class)
											((StringValue) recipient).setValue(new String(new byte[] { (byte) v }, CharsetUtil.utf8Charset()));
										else if (recipient.getValue().getClass() == byte[].class)
											((ByteArrayValue) recipient).setValue(new byte[] { (byte) v });
										else if (recipient.getValue().getClass() == int[].class)
											((IntArrayValue) recipient).setValue(new int[] { v });
										else
											throw new RuntimeException();
									}
								}
							} else if (value.getValue().getClass() == int[].class) {
								// int[] sources follow the byte[] rules, except that a new
								// variable always becomes an IntValue, whether it receives an
								// element or the length.
								if (statement.size() == 3)
									frames.peek().variables.put(key, value.copy());
								else if (!frames.peek().variables.containsKey(key)) {
									int len = resolveOperand(statement.get(3)).toInt();
									if (len >= 0)
										frames.peek().variables.put(key, new IntValue(value.toInts()[len]));
									else
										frames.peek().variables.put(key, new IntValue(value.toInts().length));
								} else {
									// For an existing destination, v is the element or the length,
									// then cast to the destination type; a String destination gets
									// the decimal text, so length 300 gives "300".
									int v = 0;
									if (resolveOperand(statement.get(3)).toInt() >= 0)
										v = value.toInts()[resolveOperand(statement.get(3)).toInt()];
									else
										v = value.toInts().length;
									Value<?> recipient = frames.peek().variables.get(key);
									if (recipient.getValue().getClass() == Byte.class)
										((ByteValue) recipient).setValue((byte) v);
									else if (recipient.getValue().getClass() == Integer.class)
										((IntValue) recipient).setValue(v);
									else if (recipient.getValue().getClass() == Long.class)
										((LongValue) recipient).setValue((long) v);
									else if (recipient.getValue().getClass() == Short.class)
										((ShortValue) recipient).setValue((short) v);
									else if (recipient.getValue().getClass() == String.class)
										((StringValue) recipient).setValue(String.valueOf(v));
									else if (recipient.getValue().getClass() == byte[].class)
										((ByteArrayValue) recipient).setValue(new byte[] { (byte) v });
									else if (recipient.getValue().getClass() == int[].class)
										((IntArrayValue) recipient).setValue(new int[] { v });
									else
										throw new RuntimeException();
								}
							} else {
								// For scalar and string sources, a new destination takes a copy of
								// the source with the source's type. An unassigned source variable
								// makes value null, so the earlier getValue call throws
								// NullPointerException.
								if (!frames.peek().variables.containsKey(key))
									// number or string
									frames.peek().variables.put(key, resolveOperand(statement.get(2)).copy());
								else {
									Value<?> recipient = frames.peek().variables.get(key);

									if (recipient.getValue().getClass() == Byte.class)
										((ByteValue) recipient).setValue(value.toByte());
									else if (recipient.getValue().getClass() == Integer.class)
										((IntValue) recipient).setValue(value.toInt());
									else if (recipient.getValue().getClass() == Long.class)
										((LongValue) recipient).setValue(value.toLong());
									else if (recipient.getValue().getClass() == Short.class)
										((ShortValue) recipient).setValue(value.toShort());
									else if (recipient.getValue().getClass() == String.class) {
										// A String destination is filled through value.format,
										// using the fourth token's text as the format when present
										// and null otherwise.
										String format = null;
										if (statement.size() > 3)
											format = statement.get(3).value.toText();
										((StringValue) recipient).setValue(value.format(format));
									} else if (recipient.getValue().getClass() == byte[].class)
										((ByteArrayValue) recipient).setValue(value.toBytes());
									else if (recipient.getValue().getClass() == int[].class)
										((IntArrayValue) recipient).setValue(value.toInts());
									else
										throw new RuntimeException();

								}
							}
						}
							break;
						// Plus through Xor and the two shifts all read the existing destination
						// and compute in its type, converting both operands to it, so an
						// unassigned destination throws NullPointerException. Byte and Short
						// results wrap on the narrowing cast: a Byte destination with both
						// operands converting to 100 stores (byte) 200, which is -56.
						case Plus: {
							Value<?> recipient = frames.peek().variables.get(statement.get(1).value.getValue());
							if (recipient.getValue().getClass() == Byte.class) {
								ByteValue r = (ByteValue) recipient;
								byte val1 = resolveOperand(statement.get(2)).toByte();
								byte val2 = resolveOperand(statement.get(3)).toByte();
								r.setValue((byte) (val2 + val1));
							} else if (recipient.getValue().getClass() == Integer.class) {
								IntValue r = (IntValue) recipient;
								int val1 = resolveOperand(statement.get(2)).toInt();
								int val2 = resolveOperand(statement.get(3)).toInt();
								r.setValue(val2 + val1);
							} else if (recipient.getValue().getClass() == Long.class) {
								LongValue r = (LongValue) recipient;
								long val1 = resolveOperand(statement.get(2)).toLong();
								long val2 = resolveOperand(statement.get(3)).toLong();
								r.setValue(val2 + val1);
							} else if (recipient.getValue().getClass() == Short.class) {
								ShortValue r = (ShortValue) recipient;
								short val1 = resolveOperand(statement.get(2)).toShort();
								short val2 = resolveOperand(statement.get(3)).toShort();
								r.setValue((short) (val2 + val1));
							} else if (recipient.getValue().getClass() == String.class) {
								// A String destination concatenates the operands' texts in token
								// order; no other operator has a String branch.
								StringValue r = (StringValue) recipient;
								String text1 = resolveOperand(statement.get(2)).toText();
								String text2 = resolveOperand(statement.get(3)).toText();
								r.setValue(text1 + text2);
							} else
								throw new RuntimeException();
						}
							break;
						// Minus, Div and Mod use token 2 as the left operand and token 3 as the
						// right, so [Minus, d, a, b] stores a - b.
						case Minus: {
							Value<?> recipient = frames.peek().variables.get(statement.get(1).value.getValue());
							if (recipient.getValue().getClass() == Byte.class) {
								ByteValue r = (ByteValue) recipient;
								byte val1 = resolveOperand(statement.get(2)).toByte();
								byte val2 = resolveOperand(statement.get(3)).toByte();
								r.setValue((byte) (val1 - val2));
							} else if (recipient.getValue().getClass() == Integer.class) {
								IntValue r = (IntValue) recipient;
								int val1 = resolveOperand(statement.get(2)).toInt();
								int val2 = resolveOperand(statement.get(3)).toInt();
								r.setValue(val1 - val2);
							} else if (recipient.getValue().getClass() == Long.class) {
								LongValue r = (LongValue) recipient;
								long val1 = resolveOperand(statement.get(2)).toLong();
								long val2 = resolveOperand(statement.get(3)).toLong();
								r.setValue(val1 - val2);
							} else if (recipient.getValue().getClass() == Short.class) {
								ShortValue r = (ShortValue) recipient;
								short val1 = resolveOperand(statement.get(2)).toShort();
								short val2 = resolveOperand(statement.get(3)).toShort();
								r.setValue((short) (val1 - val2));
							} else
								throw new RuntimeException();
						}
							break;
						case Mul: {
							Value<?> recipient = frames.peek().variables.get(statement.get(1).value.getValue());
							if (recipient.getValue().getClass() == Byte.class) {
								ByteValue r = (ByteValue) recipient;
								byte val1 = resolveOperand(statement.get(2)).toByte();
								byte val2 = resolveOperand(statement.get(3)).toByte();
								r.setValue((byte) (val2 * val1));
							} else if (recipient.getValue().getClass() == Integer.class) {
								IntValue r = (IntValue) recipient;
								int val1 = resolveOperand(statement.get(2)).toInt();
								int val2 = resolveOperand(statement.get(3)).toInt();
								r.setValue(val2 * val1);
							} else if (recipient.getValue().getClass() == Long.class) {
								LongValue r = (LongValue) recipient;
								long val1 = resolveOperand(statement.get(2)).toLong();
								long val2 = resolveOperand(statement.get(3)).toLong();
								r.setValue(val2 * val1);
							} else if (recipient.getValue().getClass() == Short.class) {
								ShortValue r = (ShortValue) recipient;
								short val1 = resolveOperand(statement.get(2)).toShort();
								short val2 = resolveOperand(statement.get(3)).toShort();
								r.setValue((short) (val2 * val1));
							} else
								throw new RuntimeException();
						}
							break;
						// Division truncates toward zero and Mod keeps the dividend's sign, so -7
						// / 2 gives -3 and -7 % 2 gives -1; a zero divisor throws
						// ArithmeticException for every type.
						case Div: {
							Value<?> recipient = frames.peek().variables.get(statement.get(1).value.getValue());
							if (recipient.getValue().getClass() == Byte.class) {
								ByteValue r = (ByteValue) recipient;
								byte val1 = resolveOperand(statement.get(2)).toByte();
								byte val2 = resolveOperand(statement.get(3)).toByte();
								r.setValue((byte) (val1 / val2));
							} else if (recipient.getValue().getClass() == Integer.class) {
								IntValue r = (IntValue) recipient;
								int val1 = resolveOperand(statement.get(2)).toInt();
								int val2 = resolveOperand(statement.get(3)).toInt();
								r.setValue(val1 / val2);
							} else if (recipient.getValue().getClass() == Long.class) {
								LongValue r = (LongValue) recipient;
								long val1 = resolveOperand(statement.get(2)).toLong();
								long val2 = resolveOperand(statement.get(3)).toLong();
								r.setValue(val1 / val2);
							} else if (recipient.getValue().getClass() == Short.class) {
								ShortValue r = (ShortValue) recipient;
								short val1 = resolveOperand(statement.get(2)).toShort();
								short val2 = resolveOperand(statement.get(3)).toShort();
								r.setValue((short) (val1 / val2));
							} else
								throw new RuntimeException();
						}
							break;
						case Mod: {
							Value<?> recipient = frames.peek().variables.get(statement.get(1).value.getValue());
							if (recipient.getValue().getClass() == Byte.class) {
								ByteValue r = (ByteValue) recipient;
								byte val1 = resolveOperand(statement.get(2)).toByte();
								byte val2 = resolveOperand(statement.get(3)).toByte();
								r.setValue((byte) (val1 % val2));
							} else if (recipient.getValue().getClass() == Integer.class) {
								IntValue r = (IntValue) recipient;
								int val1 = resolveOperand(statement.get(2)).toInt();
								int val2 = resolveOperand(statement.get(3)).toInt();
								r.setValue(val1 % val2);
							} else if (recipient.getValue().getClass() == Long.class) {
								LongValue r = (LongValue) recipient;
								long val1 = resolveOperand(statement.get(2)).toLong();
								long val2 = resolveOperand(statement.get(3)).toLong();
								r.setValue(val1 % val2);
							} else if (recipient.getValue().getClass() == Short.class) {
								ShortValue r = (ShortValue) recipient;
								short val1 = resolveOperand(statement.get(2)).toShort();
								short val2 = resolveOperand(statement.get(3)).toShort();
								r.setValue((short) (val1 % val2));
							} else
								throw new RuntimeException();
						}
							break;
						case And: {
							Value<?> recipient = frames.peek().variables.get(statement.get(1).value.getValue());
							if (recipient.getValue().getClass() == Byte.class) {
								ByteValue r = (ByteValue) recipient;
								byte val1 = resolveOperand(statement.get(2)).toByte();
								byte val2 = resolveOperand(statement.get(3)).toByte();
								r.setValue((byte) (val2 & val1));
							} else if (recipient.getValue().getClass() == Integer.class) {
								IntValue r = (IntValue) recipient;
								int val1 = resolveOperand(statement.get(2)).toInt();
								int val2 = resolveOperand(statement.get(3)).toInt();
								r.setValue(val2 & val1);
							} else if (recipient.getValue().getClass() == Long.class) {
								LongValue r = (LongValue) recipient;
								long val1 = resolveOperand(statement.get(2)).toLong();
								long val2 = resolveOperand(statement.get(3)).toLong();
								r.setValue(val2 & val1);
							} else if (recipient.getValue().getClass() == Short.class) {
								ShortValue r = (ShortValue) recipient;
								short val1 = resolveOperand(statement.get(2)).toShort();
								short val2 = resolveOperand(statement.get(3)).toShort();
								r.setValue((short) (val2 & val1));
							} else
								throw new RuntimeException();
						}
							break;
						case Or: {
							Value<?> recipient = frames.peek().variables.get(statement.get(1).value.getValue());
							if (recipient.getValue().getClass() == Byte.class) {
								ByteValue r = (ByteValue) recipient;
								byte val1 = resolveOperand(statement.get(2)).toByte();
								byte val2 = resolveOperand(statement.get(3)).toByte();
								r.setValue((byte) (val2 | val1));
							} else if (recipient.getValue().getClass() == Integer.class) {
								IntValue r = (IntValue) recipient;
								int val1 = resolveOperand(statement.get(2)).toInt();
								int val2 = resolveOperand(statement.get(3)).toInt();
								r.setValue(val2 | val1);
							} else if (recipient.getValue().getClass() == Long.class) {
								LongValue r = (LongValue) recipient;
								long val1 = resolveOperand(statement.get(2)).toLong();
								long val2 = resolveOperand(statement.get(3)).toLong();
								r.setValue(val2 | val1);
							} else if (recipient.getValue().getClass() == Short.class) {
								ShortValue r = (ShortValue) recipient;
								short val1 = resolveOperand(statement.get(2)).toShort();
								short val2 = resolveOperand(statement.get(3)).toShort();
								r.setValue((short) (val2 | val1));
							} else
								throw new RuntimeException();
						}
							break;
						case Xor: {
							Value<?> recipient = frames.peek().variables.get(statement.get(1).value.getValue());
							if (recipient.getValue().getClass() == Byte.class) {
								ByteValue r = (ByteValue) recipient;
								byte val1 = resolveOperand(statement.get(2)).toByte();
								byte val2 = resolveOperand(statement.get(3)).toByte();
								r.setValue((byte) (val2 ^ val1));
							} else if (recipient.getValue().getClass() == Integer.class) {
								IntValue r = (IntValue) recipient;
								int val1 = resolveOperand(statement.get(2)).toInt();
								int val2 = resolveOperand(statement.get(3)).toInt();
								r.setValue(val2 ^ val1);
							} else if (recipient.getValue().getClass() == Long.class) {
								LongValue r = (LongValue) recipient;
								long val1 = resolveOperand(statement.get(2)).toLong();
								long val2 = resolveOperand(statement.get(3)).toLong();
								r.setValue(val2 ^ val1);
							} else if (recipient.getValue().getClass() == Short.class) {
								ShortValue r = (ShortValue) recipient;
								short val1 = resolveOperand(statement.get(2)).toShort();
								short val2 = resolveOperand(statement.get(3)).toShort();
								r.setValue((short) (val2 ^ val1));
							} else
								throw new RuntimeException();
						}
							break;
						// Not is unary: only token 2 is read, and its bits are inverted in the
						// destination's type.
						case Not: {
							Value<?> recipient = frames.peek().variables.get(statement.get(1).value.getValue());
							if (recipient.getValue().getClass() == Byte.class) {
								ByteValue r = (ByteValue) recipient;
								byte val1 = resolveOperand(statement.get(2)).toByte();
								r.setValue((byte) ~val1);
							} else if (recipient.getValue().getClass() == Integer.class) {
								IntValue r = (IntValue) recipient;
								int val1 = resolveOperand(statement.get(2)).toInt();
								r.setValue(~val1);
							} else if (recipient.getValue().getClass() == Long.class) {
								LongValue r = (LongValue) recipient;
								long val1 = resolveOperand(statement.get(2)).toLong();
								r.setValue(~val1);
							} else if (recipient.getValue().getClass() == Short.class) {
								ShortValue r = (ShortValue) recipient;
								short val1 = resolveOperand(statement.get(2)).toShort();
								r.setValue((short) ~val1);
							} else
								throw new RuntimeException();
						}
							break;
						// As an arithmetic operator, LessThan is a left shift: token 2 is shifted
						// by the int in token 3. Byte and Short values are promoted to int and
						// cast back, so a Byte destination with 1 << 8 gives (byte) 256, which is
						// 0. Java masks the count to 5 bits for int and 6 bits for long.
						case LessThan: {
							Value<?> recipient = frames.peek().variables.get(statement.get(1).value.getValue());
							if (recipient.getValue().getClass() == Byte.class) {
								ByteValue r = (ByteValue) recipient;
								byte val1 = resolveOperand(statement.get(2)).toByte();
								int val2 = resolveOperand(statement.get(3)).toInt();
								r.setValue((byte) (val1 << val2));
							} else if (recipient.getValue().getClass() == Integer.class) {
								IntValue r = (IntValue) recipient;
								int val1 = resolveOperand(statement.get(2)).toInt();
								int val2 = resolveOperand(statement.get(3)).toInt();
								r.setValue(val1 << val2);
							} else if (recipient.getValue().getClass() == Long.class) {
								LongValue r = (LongValue) recipient;
								long val1 = resolveOperand(statement.get(2)).toLong();
								int val2 = resolveOperand(statement.get(3)).toInt();
								r.setValue(val1 << val2);
							} else if (recipient.getValue().getClass() == Short.class) {
								ShortValue r = (ShortValue) recipient;
								short val1 = resolveOperand(statement.get(2)).toShort();
								int val2 = resolveOperand(statement.get(3)).toInt();
								r.setValue((short) (val1 << val2));
							} else
								throw new RuntimeException();
						}
							break;
						// GreaterThan is an arithmetic right shift that keeps the sign; for
						// example, a Short destination with -8 >> 1 gives -4.
						case GreaterThan: {
							Value<?> recipient = frames.peek().variables.get(statement.get(1).value.getValue());
							if (recipient.getValue().getClass() == Byte.class) {
								ByteValue r = (ByteValue) recipient;
								byte val1 = resolveOperand(statement.get(2)).toByte();
								int val2 = resolveOperand(statement.get(3)).toInt();
								r.setValue((byte) (val1 >> val2));
							} else if (recipient.getValue().getClass() == Integer.class) {
								IntValue r = (IntValue) recipient;
								int val1 = resolveOperand(statement.get(2)).toInt();
								int val2 = resolveOperand(statement.get(3)).toInt();
								r.setValue(val1 >> val2);
							} else if (recipient.getValue().getClass() == Long.class) {
								LongValue r = (LongValue) recipient;
								long val1 = resolveOperand(statement.get(2)).toLong();
								int val2 = resolveOperand(statement.get(3)).toInt();
								r.setValue(val1 >> val2);
							} else if (recipient.getValue().getClass() == Short.class) {
								ShortValue r = (ShortValue) recipient;
								short val1 = resolveOperand(statement.get(2)).toShort();
								int val2 = resolveOperand(statement.get(3)).toInt();
								r.setValue((short) (val1 >> val2));
							} else
								throw new RuntimeException();
						}
							break;
						// NotEqual and any other ordinal without an arithmetic meaning are
						// rejected.
						default:
							throw new RuntimeException();
						}
						break;
					// End returns immediately without popping frames, so an End reached inside a
					// called function leaves that function's frame on the stack for the next run
					// call.
					case End: {
						return;
					}
					default:
						throw new RuntimeException();
					}
				}
			}
		} catch (Exception ex) {
			// Rethrows the same exception unchanged, so callers see the original type rather than
			// a wrapper.
			throw ex;
		}
	}

	/**
	 * Binds a method of object to name in the program's native table, where Exec statements look
	 * it up. The search starts at the object's runtime class and climbs through its superclasses,
	 * so a subclass declaration is found before an inherited one of the same name.
	 */
	public final void registerNative(Object object, String name) {
		// Names are unique per program; registering the same name twice throws instead of
		// replacing the binding.
		if (program.nativeMethods.containsKey(name))
			throw new RuntimeException();
		Class<?> clazz = object.getClass();
		Method method = null;
		while (clazz != null && method == null) {
			// getDeclaredMethods includes private methods but returns them in no particular order,
			// so with overloads of the same name the bound method is not predictable; the first
			// name match in a class ends the search.
			Method[] methods = clazz.getDeclaredMethods();
			for (int i = 0; i < methods.length; i++) {
				if (methods[i].getName().equals(name)) {
					method = methods[i];
					// This lets private or otherwise inaccessible methods be invoked later from
					// callNative.
					method.setAccessible(true);
					break;
				}
			}
			clazz = clazz.getSuperclass();

		}
		// If no method of that name exists anywhere in the hierarchy, registration throws.
		if (method != null)
			program.nativeMethods.put(name, new Program.NativeBinding(object, method));
		else
			throw new RuntimeException();
	}

	/**
	 * A per-call activation record holding the Call statement index to return to and the variables
	 * keyed by identifier number.
	 */
	private static final class Frame {
		int returnIndex = -1;
		/**
		 * Keys are the Integer values of identifier tokens; parameters, locals and the run
		 * argument in key 0 all share this map.
		 */
		HashMap<Integer, Value<?>> variables = new HashMap<Integer, Value<?>>();

		public Frame(int returnIndex) {
			this.returnIndex = returnIndex;
		}
	}
}
