package velrivan;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;

/**
 * The host holds one MIDlet for the whole run, so every test plays the same game in this order;
 * exiting destroys it, and comes last.
 */
@RunWith(Suite.class)
@Suite.SuiteClasses({Jobs.class, Hazards.class, Rules.class, ExitJob.class})
public class GameTest {
}
