package com.dalratra.dalratra.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import com.dalratra.dalratra.activity.AddNodeListActivity;
import com.dalratra.dalratra.activity.AddNodeResultActivity;
import com.dalratra.dalratra.activity.AddTypeSelectActivity;
import com.laki.wifi.R;

import org.junit.Test;

/** J26: adding a satellite node to the mesh. */
public class AddNodeTest extends SetupTestCase {

    @Test
    public void ownerAddsASatelliteNode() {
        signIn();
        Activity addType = start(AddTypeSelectActivity.class);
        clickText(addType, R.string.label_add_node);
        Activity nodeType = next(addType);
        click(nodeType, R.id.layout_device2);
        Activity house = await(nodeType, 1);
        click(house, R.id.text_next);
        Activity position = next(house);
        click(position, R.id.text_next);
        Activity stepOne = next(position);
        clickText(stepOne, R.string.label_next);
        Activity stepTwo = next(stepOne);
        clickText(stepTwo, R.string.label_next);
        Activity stepThree = next(stepTwo);
        clickText(stepThree, R.string.label_next);
        Activity list = next(stepThree);
        assertEquals(AddNodeListActivity.class, list.getClass());
        ListView nodes = list.findViewById(R.id.list_add_node);
        waitFor(() -> nodes.getAdapter().getCount() == 1);
        shadowOf(nodes).performItemClick(0);
        click(list, R.id.text_next);
        Activity wait = await(list, 0);
        Activity result = await(wait, 3);
        assertEquals(AddNodeResultActivity.class, result.getClass());
        assertEquals(3, standIn.state("nodes").getAsJsonArray("list").size());
    }
}
