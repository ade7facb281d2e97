/*
 * Lets the user choose one stored Property as the setup location, saving its UUID into SetupData,
 * before moving on to device selection. onCreate fills a ListView with property names and re-marks
 * the row matching an earlier choice. It then installs a click handler that shows one row's check
 * box and reveals the next button. Back and the system key return to home-network setup. With no
 * properties at all, the screen goes straight to device selection.
 */
package com.telsarel.mscsecure.activity.setup.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.telsarel.mscsecure.model.Message;
import com.telsarel.mscsecure.model.Property;
import com.telsarel.mscsecure.view.NameListAdapter;
import com.openhapp.android.R;

import java.util.ArrayList;
import java.util.List;

public class SelectPropertyActivity extends SetupActivity {

    private static final String TAG = SelectPropertyActivity.class.getSimpleName();

    @InjectView(R.id.msc_toolbar) Toolbar mscToolbar;
    @InjectView(R.id.location_list_header) TextView locationListHeader;
    @InjectView(R.id.location_list) ListView locationList;
    @InjectView(R.id.location_back_button) CardView backButton;
    @InjectView(R.id.location_next_button) CardView nextButton;
    /**
     * Row positions in locationList index this list directly, because the names are added to the
     * adapter in the same order.
     */
    List<Property> properties;

    /**
     * -1 means no property's UUID equals the location already held in setupData.
     */
    int selectedIndex = -1;

    public final void goToDeviceSelection() {
        Intent selectDeviceIntent = new Intent(SelectPropertyActivity.this, SelectDeviceActivity.class);
        startActivity(selectDeviceIntent);
        finish();
    }

    public final void goToHomeNetwork() {
        Intent intent = new Intent(SelectPropertyActivity.this, SetupHomeNetworkActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_property);

        ButterKnife.inject(this);

        setSupportActionBar(mscToolbar);

        getSupportActionBar().setTitle( R.string.select_property_title );

        // Header text is the body of the Message stored under code 206.
        Message welcome = Message.findByCode( 206 );
        locationListHeader.setText( welcome.getBody() );

        properties = new Property().loadAll(this);
        // skip screen in case there are no property defined
        //
        if ( properties.size() == 0  ) {
            // goToDeviceSelection starts the next screen and finishes this one, but onCreate keeps
            // going. The loop and adapter below then run over an empty list.
            goToDeviceSelection();
        }

        List<String> locations = new ArrayList<String>();

        for( int i = 0; i < properties.size(); i++) {
            Property location = properties.get(i);
            locations.add(location.getName());

            // If several properties share the stored UUID, the last one wins. With UUIDs [a, b, a]
            // and location a, selectedIndex ends as 2.
            if ( location.getUuid().equals( setupData.getLocation() ) ) {
                // found, save index to be selected
                selectedIndex = i;
            }
        }

        NameListAdapter nameListAdapter = new NameListAdapter(this, locations );
        locationList.setAdapter( nameListAdapter );

        // This only re-marks the check box. The next button's visibility is left as the layout
        // sets it.
        if ( selectedIndex != -1 ) {
            // location was previously selected, restore selection
            selectItemInList(locationList, selectedIndex);
        }

        locationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                view.setSelected(true);

                // getChildAt indexes the attached row views, not adapter positions, so only rows
                // currently on screen have their check boxes hidden.
                for (int i = 0; i < parent.getChildCount(); i++) {
                    View child = parent.getChildAt(i);
                    CheckBox checkBox = (CheckBox) child.findViewById(R.id.location_list_item_check);
                    checkBox.setVisibility(View.INVISIBLE);
                }

                CheckBox checkBox = (CheckBox) view.findViewById( R.id.location_list_item_check);
                checkBox.setVisibility(View.VISIBLE);

                // Next becomes visible only after a row click. That click also stores
                // properties.get(position).getUuid() as the location, which is what the next
                // screen gets.
                nextButton.setVisibility( View.VISIBLE );
                // save location selection
                setupData.setLocation( properties.get(position).getUuid() );
            }
        });

        this.backButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        goToHomeNetwork();
                    }
                }
        );

        this.nextButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        goToDeviceSelection();
                    }
                }
        );

    }

    /**
     * Finds the row view for an adapter position. It uses the attached child when the position is
     * on screen, and otherwise asks the adapter to build a new row view. It then shows that view's
     * check box.
     */
    private void selectItemInList(ListView list, int position) {
        // marks the item's check box, whether or not the item is currently on screen
        View item;

        // Example: first visible position 3 with 5 attached children gives lastVisibleElement 7,
        // so positions 3 to 7 map to children 0 to 4.
        int lastVisibleElement = list.getFirstVisiblePosition() + list.getChildCount() - 1;

        // In the same example, position 9 is outside 3..7, so the adapter builds a new view for it
        // with no convertView. Position 5 instead maps to child 5 − 3 = 2.
        if (position < list.getFirstVisiblePosition() || position > lastVisibleElement) {
            // position is outside visible item range, create item view
            item = list.getAdapter().getView(position, null, list);
        } else {
            // position points to an existing item view -> get view
            item = list.getChildAt(position - list.getFirstVisiblePosition());
        }

        CheckBox checkBox = (CheckBox) item.findViewById(R.id.location_list_item_check);
        checkBox.setVisibility(View.VISIBLE);
    }


    /**
     * Back skips the default pop and always leads to home-network setup, the same target as the
     * back card.
     */
    @Override
    public void onBackPressed() {
        goToHomeNetwork();
    }

}
