import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** C2M-LangList naming one language: the picker is skipped and that language is loaded. */
public class LanguageListTest {
    @Test
    public void oneListedLanguageIsLoadedWithoutThePicker() {
        // Only the first start in the JVM reads this, so it must be set before Emulator.start.
        Emulator.descriptor = "src/test/resources/french.jad";
        Emulator.start();
        Emulator.waitForState(8);
        // Word 42 comes out in French, so that language was loaded.
        assertEquals("Activer le son ?", GameScreen.getWord(42));
    }
}
