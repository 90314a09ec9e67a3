package net.garravex.equationbuilder;

import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void launchListsSavedEquationsSortedByTitle() throws Exception {
        TestSupport.save("Ohm's law::V = I*R::", "Area::A = w*h::rectangle");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.settle();

        RecyclerView list = activity.findViewById(R.id.equationsRecyclerView);
        assertEquals(Arrays.asList("Area | A = w*h", "Ohm's law | V = I*R"), TestSupport.rows(list));
    }
}
