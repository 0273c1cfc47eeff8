/*
 * Runs last in the suite: selecting main-menu entry 4 with select (-5) must clear the static
 * MIDlet instance and its main menu and game screens.
 */
package velrivan;

import static org.junit.Assert.assertNull;
import static velrivan.Player.mainMenu;
import static velrivan.Player.menuTo;

import org.junit.Test;

public class ExitJob {

    @Test
    public void job10_exitDestroysTheMidlet() {
        MainMenuCanvas menu = mainMenu();
        DnaMIDlet midlet = DnaMIDlet.instance;
        menuTo(menu, 4);
        menu.keyPressed(-5);
        assertNull(DnaMIDlet.instance);
        assertNull(midlet.mainMenu);
        assertNull(midlet.gameWorld);
    }
}
