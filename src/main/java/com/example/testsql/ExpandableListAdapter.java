/*
 * Feeds an ExpandableListView from two caller-owned structures: a list of header maps whose
 * "groupName" value names each group, and a map from that name to the group's list of child rows,
 * each row a map of string fields. Every child accessor and getChildrenCount resolve positions by
 * the same chain: header at groupPosition, its "groupName", that group's child list, the row at
 * childPosition, then one key. getChildView copies seven row fields into the lbtov_item2 layout,
 * and getGroupView writes the group name into lbtov_item1. Both collections are kept by reference,
 * not copied, so the caller's later changes show on the next redraw.
 */
package com.example.testsql;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class ExpandableListAdapter extends BaseExpandableListAdapter {

    private Context _context;
    /**
     * Each entry must carry a "groupName" key; its value is the key used to find that group's rows
     * in _listDataChild.
     */
    private ArrayList<Map<String, String>> _listDataHeader;
    /**
     * Keyed by group name; each row map is read for "tname", "id_scan", "tkod", "fasov", "cena",
     * "ost" and "article".
     */
    private HashMap<String, ArrayList<Map<String, String>>> _listDataChild;

    public ExpandableListAdapter(Context context, ArrayList<Map<String, String>> listDataHeader,
                                 HashMap<String, ArrayList<Map<String, String>>> listChildData) {
        this._context = context;
        this._listDataHeader = listDataHeader;
        this._listDataChild = listChildData;
    }

    /**
     * If the group name has no entry in _listDataChild the chained get throws
     * NullPointerException, and a childPosition past the list throws IndexOutOfBoundsException; a
     * row without the key just yields null. The six getters below behave the same, differing only
     * in the key.
     */
    public Object getChildOst(int groupPosition, int childPosititon) {
        return this._listDataChild.get(this._listDataHeader.get(groupPosition).get("groupName")).get(childPosititon).get("ost");
    }
    public Object getChildName(int groupPosition, int childPosititon) {
        return this._listDataChild.get(this._listDataHeader.get(groupPosition).get("groupName")).get(childPosititon).get("tname");
    }
    public Object getChildScan(int groupPosition, int childPosititon) {
        return this._listDataChild.get(this._listDataHeader.get(groupPosition).get("groupName")).get(childPosititon).get("id_scan");
    }
    public Object getChildFasov(int groupPosition, int childPosititon) {
        return this._listDataChild.get(this._listDataHeader.get(groupPosition).get("groupName")).get(childPosititon).get("fasov");
    }
    public Object getChildKod(int groupPosition, int childPosititon) {
        return this._listDataChild.get(this._listDataHeader.get(groupPosition).get("groupName")).get(childPosititon).get("tkod");
    }
    public Object getChildCena(int groupPosition, int childPosititon) {
        return this._listDataChild.get(this._listDataHeader.get(groupPosition).get("groupName")).get(childPosititon).get("cena");
    }
    public Object getChildArticle(int groupPosition, int childPosititon) {
        return this._listDataChild.get(this._listDataHeader.get(groupPosition).get("groupName")).get(childPosititon).get("article");
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The id is the position inside the group, so the same id repeats in every group and
        // changes when rows shift; hasStableIds returns false to match.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        // All seven values are read before the view is prepared; the row maps hold only Strings,
        // so each cast yields a String or null.
        final String childName = (String) getChildName(groupPosition, childPosition);
        final String childScan = (String) getChildScan(groupPosition, childPosition);
        final String childKod = (String) getChildKod(groupPosition, childPosition);
        final String childFasov = (String) getChildFasov(groupPosition, childPosition);
        final String childCena = (String) getChildCena(groupPosition, childPosition);
        final String childOst = (String) getChildOst(groupPosition, childPosition);
        final String childArticle = (String) getChildArticle(groupPosition, childPosition);
        // A recycled row passed in as convertView is reused, so inflation happens only when the
        // list has none to offer; the null root means the layout's own root layout params are not
        // applied.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.lbtov_item2, null);
        }
        TextView txtListName = convertView.findViewById(R.id.lbTovNT);
        TextView txtListScan = convertView.findViewById(R.id.lbTovIDS);
        TextView txtListKod = convertView.findViewById(R.id.gbTovKT);
        TextView txtListFasov = convertView.findViewById(R.id.lbTovFN);
        TextView txtListCena = convertView.findViewById(R.id.lbTovCO);
        TextView txtListOst = convertView.findViewById(R.id.lbTA);
        TextView txtListArt = convertView.findViewById(R.id.lbArt);

        txtListName.setText(childName);
        txtListScan.setText(childScan);
        txtListKod.setText(childKod);
        txtListFasov.setText(childFasov);
        txtListCena.setText(childCena);
        txtListOst.setText(childOst);
        txtListArt.setText(childArticle);
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Uses the same lookup chain as the child getters, so a group whose name has no child list
        // throws here too.
        return this._listDataChild.get(this._listDataHeader.get(groupPosition).get("groupName")).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this._listDataHeader.get(groupPosition).get("groupName");
    }

    @Override
    public int getGroupCount() {
        return this._listDataHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String headerTitle = (String) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this._context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.lbtov_item1, null);
        }

        // The group layout must contain a TextView with the platform id android.R.id.text1,
        // otherwise findViewById returns null and setText throws.
        TextView lblListHeader = convertView.findViewById(android.R.id.text1);
        lblListHeader.setText(headerTitle);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

}
