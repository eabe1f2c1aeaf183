/*
 * Robolectric tests of the addition screen, which is reached from the search screen's add action.
 * Each test picks spinner entries and reads the preview list of existing names for that choice. It
 * then submits through add, which reports either a field error or the status text. One test ends
 * by searching for the new entry. setUp sets a system property that changes spinner behaviour, and
 * tearDown clears it and stops the server.
 */
package com.ixbetec.tachymns;

import static com.ixbetec.tachymns.AssemblySearchTest.*;
import static launcher.StartApp.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import hymnserver.HymnServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AssemblyAddTest {
    private HymnServer server;
    private Activity a;

    @Before
    public void setUp() throws Exception {
        // Spinners report a selection once, from layout, as on a device (not also from setSelection).
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        server = startDevice();
        Activity search = openSearch();
        ((Toolbar) search.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_add_assembly, 0);
        a = follow(search);
    }

    @After
    public void tearDown() {
        // System properties are global to the JVM, so clearing this keeps the real-selection mode
        // out of later test classes.
        System.clearProperty("robolectric.useRealSpinnerSelection");
        server.stop();
    }

    private Spinner spinner(int id, int select, int count) {
        Spinner s = a.findViewById(id);
        // Waits for the adapter to fill before selecting, since an earlier selection could land on
        // a list that is still loading. The tests treat position 0 as "no choice", which leads to
        // a "Please Select" refusal.
        idleUntil(() -> s.getCount() == count);
        s.setSelection(select);
        return s;
    }

    private String preview(int rows) {
        ListView list = a.findViewById(R.id.PreviewList);
        // Waits for an adapter with exactly rows items, so the text reflects the list after the
        // latest selection has reloaded it; two items give e.g. "Grace;Goodwill;".
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < rows; i++)
            b.append(list.getAdapter().getItem(i)).append(';');
        return b.toString();
    }

    /** Fills name and address, presses Add; returns a field's error or the server's message. */
    private String add(String name, String address) {
        EditText nameView = a.findViewById(R.id.NameView), addressView = a.findViewById(R.id.AddressView);
        TextView status = a.findViewById(R.id.progressStatus);
        // Clears the last call's status and errors so a stale message cannot end the wait or pass
        // a check.
        status.setText("");
        nameView.setError(null);
        addressView.setError(null);
        nameView.setText(name);
        addressView.setText(address);
        a.findViewById(R.id.AddButton).performClick();
        // A field error means the form refused locally. The status is appended to show that it
        // stayed empty, so a saved message would break the expected text.
        if (nameView.getError() != null || addressView.getError() != null)
            return (nameView.getError() != null ? nameView : addressView).getError() + "" + status.getText(); // refused: nothing saved
        // Spinner refusals such as "Please Select the Area!" appear here in the status, not as
        // field errors. They pass this wait because they contain a kind word, just as "BETHEL
        // Assembly has been added" does.
        idleUntil(() -> status.getText().toString().contains("Assembly")
                || status.getText().toString().contains("District") || status.getText().toString().contains("Area"));
        return status.getText().toString();
    }

    private void tab(int i) {
        TabLayout tabs = a.findViewById(R.id.AddTypeTab);
        // As the tests use them, tab 0 adds assemblies, tab 1 districts and tab 2 areas.
        tabs.getTabAt(i).select();
    }

    @Test
    public void addedAssemblyIsFoundBySearch() {
        assertEquals("Addition", a.getTitle());
        spinner(R.id.AreaSpinner, 1, 3);
        spinner(R.id.DistrictSpinner, 1, 3);
        assertEquals("Grace;Goodwill;", preview(2));
        // The name is trimmed and upper-cased before saving, and a successful add empties both
        // fields.
        assertEquals("BETHEL Assembly has been added", add(" Bethel ", "9 Hill Road"));
        assertEquals("", ((EditText) a.findViewById(R.id.NameView)).getText().toString());
        assertEquals("", ((EditText) a.findViewById(R.id.AddressView)).getText().toString());

        ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_search_assembly, 0);
        Activity search = follow(a);
        assertEquals("1 Assembly Match Your Search", search(search, "bethel"));
        RecyclerView list = search.findViewById(R.id.AssemblyRecyclerView);
        idleUntil(() -> list.getChildCount() == 1);
        assertEquals("BETHEL Assembly", card(list, 0, R.id.AssemblyView));
        assertEquals("(Palm Grove District - Hillside Area)", card(list, 0, R.id.DetailsView));
        assertEquals("9 Hill Road", card(list, 0, R.id.AddressView));
    }

    @Test
    public void assemblyFormRefusesIncompleteEntries() {
        spinner(R.id.AreaSpinner, 0, 3);
        assertEquals("Please Enter the Name!", add(" ", "9 Hill Road"));
        assertEquals("Please Remove the 'ASSEMBLY' word from the ASSEMBLY Name!", add("Bethel assembly", "9 Hill Road"));
        assertEquals("Please Enter the Address!", add("Bethel", ""));
        assertEquals("Please Select the Area!", add("Bethel", "9 Hill Road"));
        spinner(R.id.AreaSpinner, 2, 3);
        spinner(R.id.DistrictSpinner, 0, 2);
        assertEquals("Please Select the District!", add("Bethel", "9 Hill Road"));
    }

    @Test
    public void districtAndAreaTabsAddTheirEntries() {
        tab(1);
        spinner(R.id.AreaSpinner, 0, 3);
        // The district tab needs no address: with a valid name and an empty address, the area
        // check is what refuses.
        assertEquals("Please Select the Area!", add("Valley", ""));
        assertEquals("Please Remove the 'DISTRICT' word from the DISTRICT Name!", add("Valley District", ""));
        spinner(R.id.AreaSpinner, 2, 3);
        assertEquals("Harbour;", preview(1));
        assertEquals("VALLEY District has been added", add("Valley", ""));
        assertEquals("", ((EditText) a.findViewById(R.id.NameView)).getText().toString());

        tab(2);
        assertEquals("Hillside;Riverside;", preview(2));
        assertEquals("Please Remove the 'AREA' word from the AREA Name!", add("Lagos Area", ""));
        assertEquals("LAGOS Area has been added", add("Lagos", ""));
        tab(1);
        // The area spinner now holds four entries because LAGOS, added on the area tab, has joined
        // the list.
        spinner(R.id.AreaSpinner, 0, 4);
        tab(2);
        assertEquals("Hillside;Riverside;LAGOS;", preview(3));
        tab(1);
        spinner(R.id.AreaSpinner, 2, 4);
        // VALLEY is listed under area 2, the area selected when it was added.
        assertEquals("Harbour;VALLEY;", preview(2));
    }
}
