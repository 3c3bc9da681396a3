/*
 * Runs the SDL activity, loading the single native library named Valtara.
 */
package org.synotia.baba;

import org.libsdl.app.SDLActivity;

public class ValtaraActivity extends SDLActivity {
    @Override
    protected String[] getLibraries() {
        return new String[]{
                "Valtara"
        };
    }
}
