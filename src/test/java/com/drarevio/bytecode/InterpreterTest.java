/*
 * Robolectric tests that build bytecode programs byte by byte and feed them to Parser and
 * Interpreter. The byte helpers encode tokens, statements and programs. runProgram parses a
 * program, registers this test's out and hidden methods as natives and runs it with argument 0.
 * holds wraps one comparison around it, and calc wraps one arithmetic step. One test loads its
 * program through a ResourceLoader subclass instead, with raw resource reads redirected to an
 * in-memory array.
 */
package com.drarevio.bytecode;

import static com.drarevio.bytecode.Values.Operator.Equal;
import static com.drarevio.bytecode.Values.Operator.GreaterThan;
import static com.drarevio.bytecode.Values.Operator.LessThan;
import static com.drarevio.bytecode.Values.Operator.Minus;
import static com.drarevio.bytecode.Values.Operator.Mul;
import static com.drarevio.bytecode.Values.Operator.NotEqual;
import static com.drarevio.bytecode.Values.Operator.Plus;
import static com.drarevio.bytecode.Values.Token.TokenKind.Call;
import static com.drarevio.bytecode.Values.Token.TokenKind.End;
import static com.drarevio.bytecode.Values.Token.TokenKind.Exec;
import static com.drarevio.bytecode.Values.Token.TokenKind.Func;
import static com.drarevio.bytecode.Values.Token.TokenKind.If;
import static com.drarevio.bytecode.Values.Token.TokenKind.Label;
import static com.drarevio.bytecode.Values.Token.TokenKind.Ret;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;

import com.drarevio.liveweather.R;
import com.drarevio.utils.crypto.ResourceLoader;
import com.drarevio.utils.ui.ResourcesHolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InterpreterTest {

    // Wire form of tokens and statements, as Parser reads them.
    private static byte[] id(int n) { return ByteBuffer.allocate(5).put((byte) 3).putInt(n).array(); }
    /**
     * id, above, is tag 3 followed by a big-endian int with no width byte. num is tag 1, width
     * byte 1 and a 4-byte int. num8 is tag 1, width byte 0 and one signed byte.
     */
    private static byte[] num(int n) { return ByteBuffer.allocate(6).put((byte) 1).put((byte) 1).putInt(n).array(); }
    private static byte[] num8(int n) { return new byte[] {1, 0, (byte) n}; }
    /**
     * These are plain enum ordinals, so reordering Operator or TokenKind changes the bytes these
     * tests produce.
     */
    private static byte[] op(Values.Operator o) { return new byte[] {2, (byte) o.ordinal()}; }
    private static byte[] k(Values.Token.TokenKind kind) { return new byte[] {(byte) kind.ordinal()}; }

    /**
     * Tag 0, a byte 5, a 4-byte length and then the UTF-8 bytes; the length counts bytes, not
     * chars.
     */
    private static byte[] str(String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(6 + b.length).put((byte) 0).put((byte) 5).putInt(b.length).put(b).array();
    }

    /**
     * A one-byte token count comes first; write(int) keeps only the low byte, so more than 255
     * tokens would wrap the count.
     */
    private static byte[] st(byte[]... tokens) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tokens.length);
        for (byte[] t : tokens) out.write(t, 0, t.length);
        return out.toByteArray();
    }

    /**
     * A program is a 4-byte big-endian statement count followed by the statements in order.
     */
    private static byte[] prog(byte[]... statements) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(ByteBuffer.allocate(4).putInt(statements.length).array(), 0, 4);
        for (byte[] s : statements) out.write(s, 0, s.length);
        return out.toByteArray();
    }

    private static void parse(byte[] bytes) {
        new Parser().parse(ByteBuffer.wrap(bytes));
    }

    /**
     * Loads its program from a raw resource and registers its own result method as a native, so
     * every value the program passes to that native lands in results.
     */
    public static final class Loader extends ResourceLoader {
        final List<Integer> results = new ArrayList<>();

        Loader() {
            loadResource(R.raw.sfs);
            register(this, "result");
        }

        public void result(int v) {
            results.add(v);
        }
    }

    /**
     * Collects the values passed to both natives; runProgram clears it before each run because
     * holds and calc run many programs on one test instance.
     */
    private final List<Long> out = new ArrayList<>();

    public void out(long v) {
        out.add(v);
    }

    private void hidden(long v) {
        out.add(v);
    }

    private void runProgram(byte[] bytes) {
        Parser parser = new Parser();
        parser.parse(ByteBuffer.wrap(bytes));
        Interpreter interpreter = new Interpreter();
        interpreter.program = parser.program;
        interpreter.registerNative(this, "out");
        interpreter.registerNative(this, "hidden");
        out.clear();
        interpreter.run(0);
    }

    @After
    public void tearDown() {
        // Drops the overridden Resources so later tests don't read the in-memory program.
        ResourcesHolder.resources = null;
    }

    @Test
    public void runsLoadedProgramAndHandsResultToNative() {
        // v5 = 7 - event; if event > 2: f(v5) reports v5 * v5 + 1, and after the return the
        // caller reports v5.
        final byte[] program = prog(
                st(op(Equal), id(5), num(7)),
                st(op(Minus), id(5), id(5), id(0)),
                st(k(If), id(0), op(GreaterThan), num(2), id(50)),
                st(k(End)),
                st(k(Label), id(50)),
                st(k(Call), id(100), id(5)),
                st(k(Exec), id(9), str("result"), id(5)),
                st(k(End)),
                st(k(Func), id(100), id(1)),
                st(op(Equal), id(2), num(0)),
                st(op(Mul), id(2), id(1), id(1)),
                st(op(Plus), id(2), id(2), num(1)),
                st(k(Exec), id(9), str("result"), id(2)),
                st(k(Ret)));
        Context app = RuntimeEnvironment.getApplication();
        Resources base = app.getResources();
        // Every openRawResource call returns a fresh stream over the program bytes, whatever the
        // id.
        ResourcesHolder.resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public InputStream openRawResource(int id) {
                return new ByteArrayInputStream(program);
            }
        };

        Loader loader = new Loader();
        // For run(1), v5 becomes 7 - 1 = 6; the test 1 > 2 fails, End is reached and nothing is
        // reported. For run(3), v5 becomes 4 and control jumps to label 50, which calls function
        // 100 with 4. The function reports 4 * 4 + 1 = 17, and after Ret the caller reports its
        // unchanged v5 of 4.
        loader.run(1);
        assertEquals(Arrays.asList(), loader.results);
        loader.run(3);
        assertEquals(Arrays.asList(17, 4), loader.results);
    }

    @Test
    public void parserRejectsMalformedPrograms() {
        // Each of these must raise IllegalArgumentException, in order: a statement count of -1, a
        // string token of length -1, kind bytes 16 and -128, and a number token whose width byte
        // is 8.
        assertThrows(IllegalArgumentException.class, () -> parse(new byte[] {-1, -1, -1, -1}));
        assertThrows(IllegalArgumentException.class, () -> parse(prog(st(new byte[] {0, 5, -1, -1, -1, -1}))));
        assertThrows(IllegalArgumentException.class, () -> parse(prog(st(new byte[] {16}))));
        assertThrows(IllegalArgumentException.class, () -> parse(prog(st(new byte[] {-128}))));
        assertThrows(IllegalArgumentException.class, () -> parse(prog(st(new byte[] {1, 8, 0}))));
        RuntimeException duplicate = assertThrows(RuntimeException.class,
                () -> parse(prog(st(k(Label), id(4)), st(k(Label), id(4)))));
        // assertThrows also accepts subclasses, so this exact-class check pins the duplicate-label
        // error to plain RuntimeException rather than IllegalArgumentException.
        assertEquals(RuntimeException.class, duplicate.getClass());
    }

    /**
     * Jumps to label 90 and reports once when lhs o rhs holds; otherwise it reaches End. A
     * non-empty out therefore means the condition was true.
     */
    private boolean holds(byte[] lhs, Values.Operator o, byte[] rhs) {
        runProgram(prog(
                st(k(If), lhs, op(o), rhs, id(90)),
                st(k(End)),
                st(k(Label), id(90)),
                st(k(Exec), id(9), str("out"), num(1))));
        return !out.isEmpty();
    }

    @Test
    public void comparisonsTakeTheWidthOfTheLeftOperand() {
        // The left operand's width decides. An 8-bit -1 equals 255 cut to 8 bits (0xFF), but a
        // 32-bit 255 does not equal -1 widened to 32 bits. 8-bit values also compare as signed.
        assertTrue(holds(num8(-1), Equal, num(255)));
        assertFalse(holds(num(255), Equal, num8(-1)));
        assertTrue(holds(num8(-128), LessThan, num8(127)));
        assertFalse(holds(num(3), GreaterThan, num(3)));
        // Two unassigned variables compare equal, and an unassigned variable is asserted not equal
        // to the literal 0.
        assertTrue(holds(id(7), Equal, id(8)));
        assertTrue(holds(id(7), NotEqual, num(0)));
        assertTrue(holds(str("a"), Equal, str("a")));
        assertFalse(holds(str("a"), Equal, str("b")));
    }

    /**
     * The first statement gives v1 the width of init; the second computes v1 = a o b, and the
     * first reported value is returned.
     */
    private long calc(byte[] init, Values.Operator o, byte[] a, byte[] b) {
        runProgram(prog(
                st(op(Equal), id(1), init),
                st(op(o), id(1), a, b),
                st(k(Exec), id(9), str("out"), id(1))));
        return out.get(0);
    }

    @Test
    public void arithmeticWrapsAtTheDestinationWidth() {
        // In an 8-bit destination, 100 + 100 = 200 wraps to 200 - 256 = -56. In 32 bits, MAX_VALUE
        // + 1 wraps to MIN_VALUE. 2 - 5 keeps its sign as -3.
        assertEquals(-56, calc(num8(0), Plus, num8(100), num8(100)));
        assertEquals(Integer.MIN_VALUE, calc(num(0), Plus, num(Integer.MAX_VALUE), num(1)));
        assertEquals(-128, calc(num8(0), LessThan, num8(1), num(7)));
        assertEquals(-3, calc(num(0), Minus, num(2), num(5)));
    }

    @Test
    public void privateNativeIsCalled() {
        // The private hidden method is registered and reached just like the public out.
        runProgram(prog(st(k(Exec), id(9), str("hidden"), num(5))));
        assertEquals(Arrays.asList(5L), out);
    }
}
