// Stand-in for a province/city wheel: two NumberPickers over the table /citys.json.
package com.xsj.wheelview.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Scanner;

public class CityPicker extends LinearLayout {
    private JSONArray provinces;
    private NumberPicker np_province;
    private NumberPicker np_city;
    private testCity listener;

    public CityPicker(Context context) {
        this(context, null);
    }

    public CityPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        try {
            provinces = new JSONArray(new Scanner(CityPicker.class.getResourceAsStream("/citys.json"), "UTF-8")
                    .useDelimiter("\\A").next());
            String[] names = new String[provinces.length()];
            int start = 0;
            for (int i = 0; i < names.length; i++) {
                names[i] = provinces.getJSONObject(i).getString("name");
                if (provinces.getJSONObject(i).getInt("code") == 31) {
                    start = i; // 默认上海
                }
            }
            np_province = addPicker(names);
            np_province.setValue(start);
            np_city = addPicker(null);
            fillCities();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        NumberPicker.OnValueChangeListener changed = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                try {
                    if (picker == np_province) {
                        fillCities();
                    }
                    JSONObject p = provinces.getJSONObject(np_province.getValue());
                    JSONObject c = p.getJSONArray("cities").getJSONObject(np_city.getValue());
                    listener.cityAll(p.getString("name"), c.getString("name"), p.getInt("code"), c.getInt("code"));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        np_province.setOnValueChangedListener(changed);
        np_city.setOnValueChangedListener(changed);
    }

    private NumberPicker addPicker(String[] values) {
        NumberPicker picker = new NumberPicker(getContext());
        picker.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        picker.setWrapSelectorWheel(false);
        if (values != null) {
            picker.setMaxValue(values.length - 1);
            picker.setDisplayedValues(values);
        }
        addView(picker, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return picker;
    }

    // 省变了就换城市列表，回到第一个城市
    private void fillCities() throws JSONException {
        JSONArray cities = provinces.getJSONObject(np_province.getValue()).getJSONArray("cities");
        String[] names = new String[cities.length()];
        for (int i = 0; i < names.length; i++) {
            names[i] = cities.getJSONObject(i).getString("name");
        }
        np_city.setDisplayedValues(null);
        np_city.setValue(0);
        np_city.setMaxValue(names.length - 1);
        np_city.setDisplayedValues(names);
    }

    public String getCity_string() {
        try {
            JSONObject p = provinces.getJSONObject(np_province.getValue());
            return p.getString("name") + " " + p.getJSONArray("cities").getJSONObject(np_city.getValue()).getString("name");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setCity(testCity listener) {
        this.listener = listener;
    }

    public interface testCity {
        void cityAll(String sheng, String shi, int s_code, int c_code);
    }
}
