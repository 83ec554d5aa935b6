/*
 * Sets an interpreter's program from a raw resource and binds native callbacks. loadResource
 * prefers the resources in ResourcesHolder and falls back to those of the application context. The
 * bytes pass through ResourceDecryptor unchanged and go to a new Parser.
 */
package com.drarevio.utils.crypto;

import android.content.res.Resources;

import com.drarevio.bytecode.Interpreter;
import com.drarevio.bytecode.Parser;
import com.drarevio.utils.ui.AppContextHolder;
import com.drarevio.utils.ui.ResourcesHolder;

import java.nio.ByteBuffer;

/**
 * Interpreter whose program comes from a raw resource; subclasses load it, then register their
 * natives, then call run with an event number.
 */
public class ResourceLoader extends Interpreter {

    /**
     * A resource that can't be read or parsed leaves the empty program, so program is never null.
     */
    protected void loadResource(int rawId) {
        Parser parser = new Parser();
        try {
            Resources res = ResourcesHolder.resources != null
                    ? ResourcesHolder.resources : AppContextHolder.context.getResources();
            parser.parse(ByteBuffer.wrap(ResourceDecryptor.loadEncryptedResource(res, rawId)));
        } catch (Exception e) {
            // Any exception from reading or parsing lands here, so program is always taken from a
            // parser that has parsed something.
            parser.parse(ByteBuffer.wrap(new byte[4]));
        }
        program = parser.program;
    }

    /**
     * A name that matches no method, or one already bound, is left as it is.
     */
    protected void register(Object target, String name) {
        try {
            // RuntimeExceptions from registerNative are swallowed, so a failed binding is silent.
            registerNative(target, name);
        } catch (RuntimeException e) {
        }
    }
}
