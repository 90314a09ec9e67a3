package net.garravex.equationbuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: saves two equations, launches MainActivity under Robolectric, as the
 * launcher would, and prints the list it shows. Not one of the tests: its name keeps it out of
 * the default run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestSupport.save("Ohm's law::V = I*R::", "Area::A = w*h::rectangle");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.settle();

        System.out.println("MainActivity started; the list shows:");
        for (String row : TestSupport.rows(activity.findViewById(R.id.equationsRecyclerView)))
            System.out.println("  " + row);
    }
}
