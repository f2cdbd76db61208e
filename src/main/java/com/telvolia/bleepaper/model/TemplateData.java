/*
 * Builds the catalogue of built-in display templates: seventeen TempOpt groups, each pairing a
 * drawable and a string resource with a list of Template objects, and each Template listing its
 * TextProperty, TimeProperty, DateProperty, ImageProperty, BarcodeProperty and QrcodeProperty
 * entries. A lazily created singleton gives access to getTempOptList, which is the only method
 * that does any work; the class keeps no other state, and every call builds every group, template
 * and property again from literals. Groups 0 to 7 use PanelType.EPD250, groups 8 to 11 use EPD252,
 * groups 12 to 15 use EPD353, and group 16 mixes all three. Each group's position in the returned
 * list equals the first argument of its TempOpt.
 */
package com.telvolia.bleepaper.model;

import android.graphics.Color;

import com.telvolia.bleepaper.R;
import com.telvolia.bleepaper.bean.BarcodeProperty;
import com.telvolia.bleepaper.bean.DateProperty;
import com.telvolia.bleepaper.bean.ImageProperty;
import com.telvolia.bleepaper.bean.PanelType;
import com.telvolia.bleepaper.bean.Property;
import com.telvolia.bleepaper.bean.QrcodeProperty;
import com.telvolia.bleepaper.bean.TempOpt;
import com.telvolia.bleepaper.bean.Template;
import com.telvolia.bleepaper.bean.TextProperty;
import com.telvolia.bleepaper.bean.TimeProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The only field is the static instance below, and getTempOptList reads no field at all, so the
 * catalogue it returns depends only on the literals in that method and not on which instance is
 * used or how often it is called.
 */
public class TemplateData implements Serializable {

    /**
     * Shared instance. It stays null until the first getInstance call creates it, and nothing in
     * this class ever sets it back to null or replaces it.
     */
    private static TemplateData instance;

    /**
     * Private, so code outside this class cannot construct a TemplateData with new and has to go
     * through getInstance instead.
     */
    private TemplateData() {

    }

    /**
     * Returns the single shared instance, creating it on first use with double-checked locking so
     * that the class lock is only taken while the field is still null.
     */
    public static TemplateData getInstance() {
        // This first check runs without the lock, so once the instance exists every later call
        // returns at once without contending for TemplateData.class.
        if (instance == null) {
            // Locking on the class object makes threads that all saw null in the first check enter
            // the creation block one at a time.
            synchronized (TemplateData.class) {
                // Checked again under the lock, because another thread may have created the
                // instance while this one was waiting; without this second test each waiting
                // thread would build its own object and overwrite the field in turn.
                if (instance == null) {
                    instance = new TemplateData();
                }
            }
        }
        return instance;
    }

    /**
     * Builds and returns a new list of seventeen TempOpt groups in order 0 to 16. Nothing is
     * cached, so every call constructs each list, template and property object afresh. A caller
     * that edits the groups or properties from one call does not change what a later call returns.
     * Building the whole catalogue costs one new object per property and template, roughly a
     * hundred and fifty allocations plus the anonymous lists, on every call.
     */
    public List<TempOpt> getTempOptList() {
        // Groups are appended in the same order as their TempOpt ids, so index and id match; for
        // example the item-label group is added ninth, sits at index 8 and is built with id 8.
        final List<TempOpt> tempOptList = new ArrayList<>();

        // built-in templates, grouped by template option
        final ArrayList<Template> templateList1 = new ArrayList<>(); //parking

            // Each TextProperty call passes, in order, a number counting from 0 within its
            // template, two small integers, a text string, five integers, a colour, a hint string
            // resource, an empty string, a trailing small integer and a final boolean flag. Later
            // comments refer to the first to fifth of the five integers. Here they are 10, 50,
            // 280, 20, 20, and the second argument is 1.
            final TextProperty prop_11_1  = new TextProperty(0, 1, 1, "", 10, 50, 280, 20, 20, Color.BLACK, R.string.hint_name_2, "",1,true  );
            // The telephone property passes 3 as its second argument, where the name property
            // above passes 1. Its second integer is 75, twenty-five more than the 50 of the name
            // property.
            final TextProperty prop_11_2  = new TextProperty(1, 3, 1, "", 10, 75, 280, 20, 20, Color.BLACK, R.string.hint_tel,"",1,true );
        // Each Template here passes: a number counting from 0 within its group, the literal
        // "INTERNAL", a drawable resource, the orientation string "landscape" or "portrait", a
        // property list, a PanelType value and an empty trailing string.
        templateList1.add(new Template(
                0,
                "INTERNAL",
                R.drawable.parking_demo1,
                "landscape",
                new ArrayList<Property>() {{
                    // The property list uses double-brace initialisation. The list is an anonymous
                    // ArrayList subclass whose instance initialiser calls add. It can read the
                    // surrounding locals only because they are declared final. Entries go in the
                    // order of their first argument, 0 then 1.
                    add(prop_11_1); add(prop_11_2);
                }},
                PanelType.EPD250.getValue(),
                ""));

            // A single telephone property with the same second argument 3 and hint as prop_11_2.
            // Its five integers are 5, 62, 280, 24, 24, so it uses 24 where the two-property
            // template above uses 20.
            final TextProperty prop_12_1  = new TextProperty(0, 3, 1, "", 5, 62, 280, 24, 24, Color.BLACK, R.string.hint_tel,"",1,true );
        templateList1.add(new Template(
                1,
                "INTERNAL",
                R.drawable.parking_demo2,
                "landscape",
                new ArrayList<Property>() {{
                    add(prop_12_1);
                }},
                PanelType.EPD250.getValue(),
                ""));

            // Same values as prop_11_1 except for the trailing integer, which is 3 here instead of
            // 1.
            final TextProperty prop_13_1  = new TextProperty(0, 1, 1, "", 10, 50, 280, 20, 20, Color.BLACK, R.string.hint_name_2,"",3,true );
            // The telephone property sits at 80 for its second integer, five more than the 75 of
            // prop_11_2. It also uses 24 rather than 20 for its fourth and fifth integers.
            final TextProperty prop_13_2  = new TextProperty(1, 3, 1, "", 10, 80, 280, 24, 24, Color.BLACK, R.string.hint_tel,"",1,true );
        templateList1.add(new Template(
                2,
                "INTERNAL",
                R.drawable.parking_demo3,
                "landscape",
                new ArrayList<Property>() {{
                    add(prop_13_1); add(prop_13_2);
                }},
                PanelType.EPD250.getValue(),
                ""));
        // Group 0 holds the three parking templates, numbered 0 to 2, all for EPD250 in landscape.
        tempOptList.add(new TempOpt(0, R.drawable.parking, R.string.parking, templateList1));

        // Group 1, guide signs: three EPD250 landscape templates, one of which has no properties.
        final ArrayList<Template> templateList2 = new ArrayList<>(); //guide sign

        // The two rows differ only in their first argument, their second integer (60 against 85)
        // and their hint resource. Most two-row templates below follow the same pattern.
        final TextProperty prop_21_1  = new TextProperty(0, 1, 1, "", 10, 60, 280, 20, 20, Color.BLACK, R.string.hint_wifiID, "",1,true  );
        final TextProperty prop_21_2  = new TextProperty(1, 1, 1, "", 10, 85, 280, 20, 20, Color.BLACK, R.string.hint_wifiPW,"",1,true );
        templateList2.add(new Template(
                0,
                "INTERNAL",
                R.drawable.guide_1,
                "landscape",
                new ArrayList<Property>() {{
                    add(prop_21_1); add(prop_21_2);
                }},
                PanelType.EPD250.getValue(),
                ""));

        // The property list is empty, so any loop over this template's properties runs zero times.
        // The drawable is the only content this template contributes.
        templateList2.add(new Template(
                1,
                "INTERNAL",
                R.drawable.guide_2,
                "landscape",
                new ArrayList<Property>(),
                PanelType.EPD250.getValue(),
                ""));

        // Compared with prop_21_1, this row moves its first integer to 85 and narrows its third
        // integer to 200. It uses 18 for the fourth and fifth integers and sets the trailing
        // integer to 3.
        final TextProperty prop_23_1  = new TextProperty(0, 1, 1, "", 85, 50, 200, 18, 18, Color.BLACK, R.string.hint_wifiID, "",3,true  );
        final TextProperty prop_23_2  = new TextProperty(1, 1, 1, "", 85, 75, 200, 18, 18, Color.BLACK, R.string.hint_wifiPW,"",3,true );
        templateList2.add(new Template(
                2,
                "INTERNAL",
                R.drawable.guide_3,
                "landscape",
                new ArrayList<Property>() {{
                    add(prop_23_1); add(prop_23_2);
                }},
                PanelType.EPD250.getValue(),
                ""));

        // This group's TempOpt gets id 1 and the guide_sign string. Group 9 below reuses that
        // string with a different drawable.
        tempOptList.add(new TempOpt(1, R.drawable.guide, R.string.guide_sign, templateList2));


        // Group 2, price templates: three EPD250 templates with two or three text properties each.
        final ArrayList<Template> templateList3 = new ArrayList<>(); //Price Sale

        // The product-name row uses 22 for its fourth and fifth integers, while the price row
        // below uses 24.
        final TextProperty prop_31_1  = new TextProperty(0, 1, 1, "", 10, 50, 280, 22, 22, Color.BLACK, R.string.hint_product_name,"",1,true );
        final TextProperty prop_31_2  = new TextProperty(1, 1, 1, "", 10, 79, 150, 24, 24, Color.BLACK, R.string.hint_price,"",1,true );
        // The discount property has the smallest fourth and fifth integers in this template (16).
        // Its first integer is 200 and its third is 80, against 10 and 150 for the price row.
        final TextProperty prop_31_3  = new TextProperty(2, 1, 1, "", 200, 74, 80, 16, 16, Color.BLACK, R.string.hint_discount,"",1,true );
        templateList3.add(new Template(
                0,
                "INTERNAL",
                R.drawable.price_1,
                "landscape",
                new ArrayList<Property>() {{
                    add(prop_31_1); add(prop_31_2); add(prop_31_3);
                }},
                PanelType.EPD250.getValue(),
                ""));

        // The second integer here is 0, lower than that of any other EPD250 text property in this
        // method.
        final TextProperty prop_32_1  = new TextProperty(0, 1, 1, "", 100, 0, 190, 20, 20, Color.BLACK, R.string.hint_product_name,"",1,true );
        // Cost and price pass 5 as the trailing integer, where the first row of this template
        // passes 1.
        final TextProperty prop_32_2  = new TextProperty(1, 1, 1, "", 10, 35, 260, 18, 18, Color.BLACK, R.string.hint_cost,"",5,true );
        final TextProperty prop_32_3  = new TextProperty(2, 1, 1, "", 10, 70, 260, 18, 18, Color.BLACK, R.string.hint_price,"",5,true );
        templateList3.add(new Template(
                1,
                "INTERNAL",
                R.drawable.price_2,
                "landscape",
                new ArrayList<Property>() {{
                    add(prop_32_1); add(prop_32_2); add(prop_32_3);
                }},
                PanelType.EPD250.getValue(),
                ""));

        // Product name at 30, 50 for its first two integers, and price at 90, 75 below it.
        final TextProperty prop_33_1  = new TextProperty(0, 1, 1, "", 30, 50, 250, 24, 24, Color.BLACK, R.string.hint_product_name,"",1,true );
        final TextProperty prop_33_2  = new TextProperty(1, 1, 1, "", 90, 75, 170, 20, 20, Color.BLACK, R.string.hint_price,"",5,true );
        templateList3.add(new Template(
                2,
                "INTERNAL",
                R.drawable.price_3,
                "landscape",
                new ArrayList<Property>() {{
                    add(prop_33_1); add(prop_33_2);
                }},
                PanelType.EPD250.getValue(),
                ""));
        // Group 2 registered with the price drawable and price_sale string.
        tempOptList.add(new TempOpt(2, R.drawable.price, R.string.price_sale, templateList3));

        // Group 3, out of office. Its three templates carry identical property values and differ
        // only in their drawable. Each one still gets its own property objects, so a change to one
        // template's property leaves the other two untouched.
        final ArrayList<Template> templateList4 = new ArrayList<>(); //Out of Office

        // The fourth and fifth integers differ here (24 and 20), while most groups above pass
        // equal values in those two places.
        final TextProperty prop_41_1  = new TextProperty(0, 1, 1, "", 10, 50, 280, 24, 20, Color.BLACK, R.string.hint_department,"",1,true );
        final TextProperty prop_41_2  = new TextProperty(1, 1, 1, "", 10, 80, 280, 24, 20, Color.BLACK, R.string.hint_date,"",1,true );
        templateList4.add(new Template(
                0,
                "INTERNAL",
                R.drawable.out_1,
                "landscape",
                new ArrayList<Property>() {{
                    add(prop_41_1); add(prop_41_2);
                }},
                PanelType.EPD250.getValue(),
                ""));

        // Same values as prop_41_1 and prop_41_2, built as new objects for the second template.
        final TextProperty prop_42_1  = new TextProperty(0, 1, 1, "", 10, 50, 280, 24, 20, Color.BLACK, R.string.hint_department,"",1,true );
        final TextProperty prop_42_2  = new TextProperty(1, 1, 1, "", 10, 80, 280, 24, 20, Color.BLACK, R.string.hint_date,"",1,true );
        templateList4.add(new Template(
                1,
                "INTERNAL",
                R.drawable.out_2,
                "landscape",
                new ArrayList<Property>() {{
                    add(prop_42_1); add(prop_42_2);
                }},
                PanelType.EPD250.getValue(),
                ""));

        // Same values again, for the third template with the out_3 drawable.
        final TextProperty prop_43_1  = new TextProperty(0, 1, 1, "", 10, 50, 280, 24, 20, Color.BLACK, R.string.hint_department,"",1,true );
        final TextProperty prop_43_2  = new TextProperty(1, 1, 1, "", 10, 80, 280, 24, 20, Color.BLACK, R.string.hint_date,"",1,true );
        templateList4.add(new Template(
                2,
                "INTERNAL",
                R.drawable.out_3,
                "landscape",
                new ArrayList<Property>() {{
                    add(prop_43_1); add(prop_43_2);
                }},
                PanelType.EPD250.getValue(),
                ""));
        // Group 3 registered with id 3.
        tempOptList.add(new TempOpt(3, R.drawable.out_of_office, R.string.out_of_office, templateList4));

        // Group 4, room plates: three EPD250 templates with two or three text properties.
        final ArrayList<Template> templateList5 = new ArrayList<>(); //Room Plate

        // Here the fourth integer, 24, is smaller than the fifth, 28. In the out-of-office rows
        // above the order is reversed: 24 then 20.
        final TextProperty prop_51_1  = new TextProperty(0, 1, 1, "", 10, 10, 280, 24, 28, Color.BLACK, R.string.hint_title1,"",1,true );
        final TextProperty prop_51_2  = new TextProperty(1, 1, 1, "", 10, 50, 280, 24, 20, Color.BLACK, R.string.hint_title2,"",1,true );
        // Passes white as its colour while the two rows above are black. It uses hint_title6, 16
        // for the fourth and fifth integers, and trailing integer 3.
        final TextProperty prop_51_3  = new TextProperty(2, 1, 1, "", 10, 95, 280, 16, 16, Color.WHITE, R.string.hint_title6,"",3,true );
        templateList5.add(new Template(
                0,
                "INTERNAL",
                R.drawable.room_1,
                "landscape",
                new ArrayList<Property>() {{
                    add(prop_51_1); add(prop_51_2); add(prop_51_3);
                }},
                PanelType.EPD250.getValue(),
                ""));

        // The second and third templates drop the white row and start lower, with 25 as the second
        // integer instead of 10.
        final TextProperty prop_52_1  = new TextProperty(0, 1, 1, "", 10, 25, 280, 24, 28, Color.BLACK, R.string.hint_title1,"",1,true );
        final TextProperty prop_52_2  = new TextProperty(1, 1, 1, "", 10, 70, 280, 24, 20, Color.BLACK, R.string.hint_title2,"",1,true );
        templateList5.add(new Template(
                1,
                "INTERNAL",
                R.drawable.room_2,
                "landscape",
                new ArrayList<Property>() {{
                    add(prop_52_1); add(prop_52_2);
                }},
                PanelType.EPD250.getValue(),
                ""));

        final TextProperty prop_53_1  = new TextProperty(0, 1, 1, "", 10, 25, 280, 24, 28, Color.BLACK, R.string.hint_title1,"",1,true );
        // The second row here sits at 80 for its second integer, ten below the 70 used by
        // prop_52_2.
        final TextProperty prop_53_2  = new TextProperty(1, 1, 1, "", 10, 80, 280, 24, 20, Color.BLACK, R.string.hint_title2,"",1,true );
        templateList5.add(new Template(
                2,
                "INTERNAL",
                R.drawable.room_3,
                "landscape",
                new ArrayList<Property>() {{
                    add(prop_53_1); add(prop_53_2);
                }},
                PanelType.EPD250.getValue(),
                ""));
        // Group 4 registered with id 4.
        tempOptList.add(new TempOpt(4, R.drawable.room_plate, R.string.room_plate, templateList5));


        // Group 5, business hours, built from TimeProperty. Its calls have one small integer fewer
        // than TextProperty before the string: a number from 0, the integer 1, a string, five
        // integers, a colour, a hint resource, an empty string, a trailing integer and a final
        // flag.
        final ArrayList<Template> templateList6 = new ArrayList<>(); //Business Hours

        // The first two business-hours templates pass false as the final flag on both time
        // properties. The third template passes true.
        final TimeProperty prop_61_1  = new TimeProperty(0, 1, "", 40, 20, 240, 24, 24, Color.BLACK, R.string.hint_open,"",5,false );
        final TimeProperty prop_61_2  = new TimeProperty(1, 1, "", 40, 70, 240, 24, 24, Color.BLACK, R.string.hint_close,"",5,false );
        templateList6.add(new Template(
                0,
                "INTERNAL",
                R.drawable.business_1,
                "landscape",
                new ArrayList<Property>() {{
                    add(prop_61_1); add(prop_61_2);
                }},
                PanelType.EPD250.getValue(),
                ""));

        // Five integers 10, 50, 280, 24, 24 and trailing integer 1, against 40, 20, 240 and
        // trailing 5 in the first template.
        final TimeProperty prop_62_1  = new TimeProperty(0, 1, "", 10, 50, 280, 24, 24, Color.BLACK, R.string.hint_open,"",1,false );
        final TimeProperty prop_62_2  = new TimeProperty(1, 1, "", 10, 80, 280, 24, 24, Color.BLACK, R.string.hint_close,"",1,false );
        templateList6.add(new Template(
                1,
                "INTERNAL",
                R.drawable.business_2,
                "landscape",
                new ArrayList<Property>() {{
                    add(prop_62_1); add(prop_62_2);
                }},
                PanelType.EPD250.getValue(),
                ""));

        // Uses hint_open_2 and hint_close_3 rather than hint_open and hint_close, and 28 as the
        // fifth integer.
        final TimeProperty prop_63_1  = new TimeProperty(0, 1, "", 50, 20, 230, 24, 28, Color.BLACK, R.string.hint_open_2,"",5,true );
        final TimeProperty prop_63_2  = new TimeProperty(1, 1, "", 50, 70, 230, 24, 28, Color.BLACK, R.string.hint_close_3,"",5,true );
        templateList6.add(new Template(
                2,
                "INTERNAL",
                R.drawable.business_3,
                "landscape",
                new ArrayList<Property>() {{
                    add(prop_63_1); add(prop_63_2);
                }},
                PanelType.EPD250.getValue(),
                ""));
        // Group 5 registered with the business_hour drawable.
        tempOptList.add(new TempOpt(5, R.drawable.business_hour, R.string.business_hours, templateList6));

        // Group 6, memos. There are three EPD250 templates, each with a single note-content text
        // property. Each property has 60 and 14 as its fourth and fifth integers and false as its
        // final flag.
        final ArrayList<Template> templateList7 = new ArrayList<>(); //Memo

        // Every text property with the hint_note_content hint in this method passes false as its
        // final flag. The other text properties pass true.
        final TextProperty prop_71_1  = new TextProperty(0, 1, 1, "", 30, 50, 200, 60, 14, Color.BLACK, R.string.hint_note_content,"",3,false );
        templateList7.add(new Template(
                0,
                "INTERNAL",
                R.drawable.memo_1,
                "landscape",
                new ArrayList<Property>() {{
                    add(prop_71_1);
                }},
                PanelType.EPD250.getValue(),
                ""));

        // Differs from prop_71_1 only in its third integer, 240 rather than 200.
        final TextProperty prop_72_1  = new TextProperty(0, 1, 1, "", 30, 50, 240, 60, 14, Color.BLACK, R.string.hint_note_content,"",3,false );
        templateList7.add(new Template(
                1,
                "INTERNAL",
                R.drawable.memo_2,
                "landscape",
                new ArrayList<Property>() {{
                    add(prop_72_1);
                }},
                PanelType.EPD250.getValue(),
                ""));

        // Differs from prop_72_1 only in its second integer, 40 rather than 50.
        final TextProperty prop_73_1  = new TextProperty(0, 1, 1, "", 30, 40, 240, 60, 14, Color.BLACK, R.string.hint_note_content,"",3,false );
        templateList7.add(new Template(
                2,
                "INTERNAL",
                R.drawable.memo_3,
                "landscape",
                new ArrayList<Property>() {{
                    add(prop_73_1);
                }},
                PanelType.EPD250.getValue(),
                ""));
        // Group 6 registered with the memo string. Group 10 reuses that string for its EPD252
        // memo.
        tempOptList.add(new TempOpt(6, R.drawable.memo, R.string.memo, templateList7));

        // Group 7, nameplates: four EPD250 templates numbered 0 to 3, the last one combining an
        // image with four text rows.
        final ArrayList<Template> templateList8 = new ArrayList<>(); //Nameplate

        // Name row with first integer 60 and trailing integer 1.
        final TextProperty prop_81_1  = new TextProperty(0, 1, 1, "", 60, 55, 230, 24, 24, Color.BLACK, R.string.hint_name,"",1,true  );
        templateList8.add(new Template(
                0,
                "INTERNAL",
                R.drawable.nameplate_1,
                "landscape",
                new ArrayList<Property>() {{
                    add(prop_81_1);
                }},
                PanelType.EPD250.getValue(),
                ""));

        // The second and third templates pass 5 as the trailing integer.
        final TextProperty prop_82_1  = new TextProperty(0, 1, 1, "", 10, 55, 270, 24, 24, Color.BLACK, R.string.hint_name,"",5,true  );
        // The telephone row here passes 1 as its second argument. The parking telephone rows pass
        // 3.
        final TextProperty prop_82_2  = new TextProperty(1, 1, 1, "", 10, 90, 270, 16, 16, Color.BLACK, R.string.hint_tel,"",5,true  );
        templateList8.add(new Template(
                1,
                "INTERNAL",
                R.drawable.nameplate_2,
                "landscape",
                new ArrayList<Property>() {{
                    add(prop_82_1); add(prop_82_2);
                }},
                PanelType.EPD250.getValue(),
                ""));

        final TextProperty prop_83_1  = new TextProperty(0, 1, 1, "", 10, 55, 260, 24, 24, Color.BLACK, R.string.hint_name,"",5,true  );
        templateList8.add(new Template(
                2,
                "INTERNAL",
                R.drawable.nameplate_3,
                "landscape",
                new ArrayList<Property>() {{
                    add(prop_83_1);
                }},
                PanelType.EPD250.getValue(),
                ""));

        // An ImageProperty takes a number from 0, four integers and two strings. Its integers here
        // are 0, 0, 105, 128. The 128 matches the last integer of the full-size playground images
        // for EPD250 and EPD252.
        final ImageProperty  prop_84_1  = new ImageProperty(0, 0, 0, 105, 128, "1", "");
        final TextProperty prop_84_2  = new TextProperty(1, 1, 1, "", 140, 5, 146, 20, 20, Color.BLACK, R.string.hint_position,"",1,true  );
        final TextProperty prop_84_3  = new TextProperty(2, 1, 1, "", 70, 38, 240, 24, 24, Color.BLACK, R.string.hint_name,"",1,true  );
        // This row and the next pass 0 as the third argument. Every other TextProperty in this
        // method passes 1 there.
        final TextProperty prop_84_4  = new TextProperty(3, 1, 0, "", 110, 75, 184, 16, 16, Color.BLACK, R.string.hint_tel,"",3,true  );
        final TextProperty prop_84_5  = new TextProperty(4, 1, 0, "", 110, 95, 184, 16, 16, Color.BLACK, R.string.hint_busi_email,"",3,true  );
        templateList8.add(new Template(
                3,
                "INTERNAL",
                R.drawable.nameplate_16,
                "landscape",
                new ArrayList<Property>() {{
                    // Five properties in order of their first argument, 0 to 4, with the image
                    // first.
                    add(prop_84_1); add(prop_84_2); add(prop_84_3); add(prop_84_4); add(prop_84_5);
                }},
                PanelType.EPD250.getValue(),
                ""));

        // Group 7 registered with the name_card drawable and the nameplate string, which group 11
        // reuses.
        tempOptList.add(new TempOpt(7, R.drawable.name_card, R.string.nameplate, templateList8));

        // Group 8, item labels for EPD252. There are six templates whose eight properties carry
        // identical values and differ only in their drawable.
        final ArrayList<Template> templateList9 = new ArrayList<>(); //Item labels

        // The company row is white. The other seven properties in each item-label template are
        // black.
        final TextProperty prop_91_1  = new TextProperty(0, 1, 1, "", 10, 15, 120, 14, 14, Color.WHITE, R.string.hint_busi_company,"",1,true);
        final TextProperty prop_91_2  = new TextProperty(1, 1, 1, "", 50, 46, 100, 12, 12, Color.BLACK, R.string.hint_pn,"",3,true );
        final TextProperty prop_91_3  = new TextProperty(2, 1, 1, "", 160, 46, 100, 12, 12, Color.BLACK, R.string.hint_qty,"",3,true);
        final TextProperty prop_91_4  = new TextProperty(3, 1, 1, "", 53, 70, 100, 12, 12, Color.BLACK, R.string.hint_cat,"",3,true );
        // A DateProperty has the TimeProperty argument shape without the final flag: a number, 1,
        // a string, five integers, a colour, a hint resource, an empty string and a trailing
        // integer.
        final DateProperty prop_91_5  = new DateProperty(4, 1, "", 213, 63, 70, 12, 12, Color.BLACK, R.string.hint_expired_date,"",3  );
        final TextProperty prop_91_6  = new TextProperty(5, 1, 1, "", 184, 78, 100, 12, 12, Color.BLACK, R.string.hint_owner,"",3,true );
        final TextProperty prop_91_7  = new TextProperty(6, 1, 1, "", 73, 94, 100, 12, 12, Color.BLACK, R.string.hint_brand,"",3,true );
        final DateProperty prop_91_8  = new DateProperty(7, 1, "", 190, 94, 100, 12, 12, Color.BLACK, R.string.hint_update,"",3  );
        // EPD252 is the panel value for every template from here until the EPD353 groups start at
        // group 12.
        templateList9.add(new Template(
                0,
                "INTERNAL",
                R.drawable.label_epd252_1a,
                "landscape",
                new ArrayList<Property>() {{
                    // TextProperty and DateProperty entries share the Property element type, so
                    // one list holds both. Their first arguments run 0 to 7 in list order.
                    add(prop_91_1); add(prop_91_2); add(prop_91_3); add(prop_91_4); add(prop_91_5); add(prop_91_6); add(prop_91_7); add(prop_91_8);
                }},
                PanelType.EPD252.getValue(),
                ""));

        // New objects with the same values as the prop_91 set, so the second template owns its own
        // copies.
        final TextProperty prop_92_1  = new TextProperty(0, 1, 1, "", 10, 15, 120, 14, 14, Color.WHITE, R.string.hint_busi_company,"",1,true);
        final TextProperty prop_92_2  = new TextProperty(1, 1, 1, "", 50, 46, 100, 12, 12, Color.BLACK, R.string.hint_pn,"",3,true );
        final TextProperty prop_92_3  = new TextProperty(2, 1, 1, "", 160, 46, 100, 12, 12, Color.BLACK, R.string.hint_qty,"",3,true);
        final TextProperty prop_92_4  = new TextProperty(3, 1, 1, "", 53, 70, 100, 12, 12, Color.BLACK, R.string.hint_cat,"",3,true );
        final DateProperty prop_92_5  = new DateProperty(4, 1, "", 213, 63, 70, 12, 12, Color.BLACK, R.string.hint_expired_date,"",3  );
        final TextProperty prop_92_6  = new TextProperty(5, 1, 1, "", 184, 78, 100, 12, 12, Color.BLACK, R.string.hint_owner,"",3,true );
        final TextProperty prop_92_7  = new TextProperty(6, 1, 1, "", 73, 94, 100, 12, 12, Color.BLACK, R.string.hint_brand,"",3,true );
        final DateProperty prop_92_8  = new DateProperty(7, 1, "", 190, 94, 100, 12, 12, Color.BLACK, R.string.hint_update,"",3  );
        templateList9.add(new Template(
                1,
                "INTERNAL",
                R.drawable.label_epd252_1b,
                "landscape",
                new ArrayList<Property>() {{
                    add(prop_92_1); add(prop_92_2); add(prop_92_3); add(prop_92_4); add(prop_92_5); add(prop_92_6); add(prop_92_7); add(prop_92_8);
                }},
                PanelType.EPD252.getValue(),
                ""));

        // The third item-label template repeats the same eight values yet again.
        final TextProperty prop_93_1  = new TextProperty(0, 1, 1, "", 10, 15, 120, 14, 14, Color.WHITE, R.string.hint_busi_company,"",1,true);
        final TextProperty prop_93_2  = new TextProperty(1, 1, 1, "", 50, 46, 100, 12, 12, Color.BLACK, R.string.hint_pn,"",3,true );
        final TextProperty prop_93_3  = new TextProperty(2, 1, 1, "", 160, 46, 100, 12, 12, Color.BLACK, R.string.hint_qty,"",3,true);
        final TextProperty prop_93_4  = new TextProperty(3, 1, 1, "", 53, 70, 100, 12, 12, Color.BLACK, R.string.hint_cat,"",3,true );
        final DateProperty prop_93_5  = new DateProperty(4, 1, "", 213, 63, 70, 12, 12, Color.BLACK, R.string.hint_expired_date,"",3  );
        final TextProperty prop_93_6  = new TextProperty(5, 1, 1, "", 184, 78, 100, 12, 12, Color.BLACK, R.string.hint_owner,"",3,true );
        final TextProperty prop_93_7  = new TextProperty(6, 1, 1, "", 73, 94, 100, 12, 12, Color.BLACK, R.string.hint_brand,"",3,true );
        final DateProperty prop_93_8  = new DateProperty(7, 1, "", 190, 94, 100, 12, 12, Color.BLACK, R.string.hint_update,"",3  );
        templateList9.add(new Template(
                2,
                "INTERNAL",
                R.drawable.label_epd252_2a,
                "landscape",
                new ArrayList<Property>() {{
                    add(prop_93_1); add(prop_93_2); add(prop_93_3); add(prop_93_4); add(prop_93_5); add(prop_93_6); add(prop_93_7); add(prop_93_8);
                }},
                PanelType.EPD252.getValue(),
                ""));

        // The fourth template, with the label_epd252_2b drawable, again builds its own eight
        // properties.
        final TextProperty prop_94_1  = new TextProperty(0, 1, 1, "", 10, 15, 120, 14, 14, Color.WHITE, R.string.hint_busi_company,"",1,true);
        final TextProperty prop_94_2  = new TextProperty(1, 1, 1, "", 50, 46, 100, 12, 12, Color.BLACK, R.string.hint_pn,"",3,true );
        final TextProperty prop_94_3  = new TextProperty(2, 1, 1, "", 160, 46, 100, 12, 12, Color.BLACK, R.string.hint_qty,"",3,true);
        final TextProperty prop_94_4  = new TextProperty(3, 1, 1, "", 53, 70, 100, 12, 12, Color.BLACK, R.string.hint_cat,"",3,true );
        final DateProperty prop_94_5  = new DateProperty(4, 1, "", 213, 63, 70, 12, 12, Color.BLACK, R.string.hint_expired_date,"",3  );
        final TextProperty prop_94_6  = new TextProperty(5, 1, 1, "", 184, 78, 100, 12, 12, Color.BLACK, R.string.hint_owner,"",3,true );
        final TextProperty prop_94_7  = new TextProperty(6, 1, 1, "", 73, 94, 100, 12, 12, Color.BLACK, R.string.hint_brand,"",3,true );
        final DateProperty prop_94_8  = new DateProperty(7, 1, "", 190, 94, 100, 12, 12, Color.BLACK, R.string.hint_update,"",3  );
        templateList9.add(new Template(
                3,
                "INTERNAL",
                R.drawable.label_epd252_2b,
                "landscape",
                new ArrayList<Property>() {{
                    add(prop_94_1); add(prop_94_2); add(prop_94_3); add(prop_94_4); add(prop_94_5); add(prop_94_6); add(prop_94_7); add(prop_94_8);
                }},
                PanelType.EPD252.getValue(),
                ""));

        // The fifth template repeats the values with the label_epd252_3a drawable.
        final TextProperty prop_95_1  = new TextProperty(0, 1, 1, "", 10, 15, 120, 14, 14, Color.WHITE, R.string.hint_busi_company,"",1,true);
        final TextProperty prop_95_2  = new TextProperty(1, 1, 1, "", 50, 46, 100, 12, 12, Color.BLACK, R.string.hint_pn,"",3,true );
        final TextProperty prop_95_3  = new TextProperty(2, 1, 1, "", 160, 46, 100, 12, 12, Color.BLACK, R.string.hint_qty,"",3,true);
        final TextProperty prop_95_4  = new TextProperty(3, 1, 1, "", 53, 70, 100, 12, 12, Color.BLACK, R.string.hint_cat,"",3,true );
        final DateProperty prop_95_5  = new DateProperty(4, 1, "", 213, 63, 70, 12, 12, Color.BLACK, R.string.hint_expired_date,"",3  );
        final TextProperty prop_95_6  = new TextProperty(5, 1, 1, "", 184, 78, 100, 12, 12, Color.BLACK, R.string.hint_owner,"",3,true );
        final TextProperty prop_95_7  = new TextProperty(6, 1, 1, "", 73, 94, 100, 12, 12, Color.BLACK, R.string.hint_brand,"",3,true );
        final DateProperty prop_95_8  = new DateProperty(7, 1, "", 190, 94, 100, 12, 12, Color.BLACK, R.string.hint_update,"",3  );
        templateList9.add(new Template(
                4,
                "INTERNAL",
                R.drawable.label_epd252_3a,
                "landscape",
                new ArrayList<Property>() {{
                    add(prop_95_1); add(prop_95_2); add(prop_95_3); add(prop_95_4); add(prop_95_5); add(prop_95_6); add(prop_95_7); add(prop_95_8);
                }},
                PanelType.EPD252.getValue(),
                ""));

        // The sixth and last item-label template, with the label_epd252_3b drawable.
        final TextProperty prop_96_1  = new TextProperty(0, 1, 1, "", 10, 15, 120, 14, 14, Color.WHITE, R.string.hint_busi_company,"",1,true);
        final TextProperty prop_96_2  = new TextProperty(1, 1, 1, "", 50, 46, 100, 12, 12, Color.BLACK, R.string.hint_pn,"",3,true );
        final TextProperty prop_96_3  = new TextProperty(2, 1, 1, "", 160, 46, 100, 12, 12, Color.BLACK, R.string.hint_qty,"",3,true);
        final TextProperty prop_96_4  = new TextProperty(3, 1, 1, "", 53, 70, 100, 12, 12, Color.BLACK, R.string.hint_cat,"",3,true );
        final DateProperty prop_96_5  = new DateProperty(4, 1, "", 213, 63, 70, 12, 12, Color.BLACK, R.string.hint_expired_date,"",3  );
        final TextProperty prop_96_6  = new TextProperty(5, 1, 1, "", 184, 78, 100, 12, 12, Color.BLACK, R.string.hint_owner,"",3,true );
        final TextProperty prop_96_7  = new TextProperty(6, 1, 1, "", 73, 94, 100, 12, 12, Color.BLACK, R.string.hint_brand,"",3,true );
        final DateProperty prop_96_8  = new DateProperty(7, 1, "", 190, 94, 100, 12, 12, Color.BLACK, R.string.hint_update,"",3  );
        templateList9.add(new Template(
                5,
                "INTERNAL",
                R.drawable.label_epd252_3b,
                "landscape",
                new ArrayList<Property>() {{
                    add(prop_96_1); add(prop_96_2); add(prop_96_3); add(prop_96_4); add(prop_96_5); add(prop_96_6); add(prop_96_7); add(prop_96_8);
                }},
                PanelType.EPD252.getValue(),
                ""));

        // Group 8 registered with the item_label_epd252 drawable.
        tempOptList.add(new TempOpt(8, R.drawable.item_label_epd252, R.string.item_label, templateList9));

        // Group 9, guide signs for EPD252: two templates under the same guide_sign string as group
        // 1, but with their own drawable.
        final ArrayList<Template> templateList10 = new ArrayList<>(); //Guide2

        // Uses hint_wifiID_2 and hint_wifiPW_2 with 14 as the fourth and fifth integers. Its first
        // integers are 100 and 107 for the two rows.
        final TextProperty prop_101_1  = new TextProperty(0, 1, 1, "", 100, 58, 180, 14, 14, Color.BLACK, R.string.hint_wifiID_2,"",3,true);
        final TextProperty prop_101_2  = new TextProperty(1, 1, 1, "", 107, 83, 180, 14, 14, Color.BLACK, R.string.hint_wifiPW_2,"",3,true);
        templateList10.add(new Template(
                0,
                "INTERNAL",
                R.drawable.sign_epd252_1,
                "landscape",
                new ArrayList<Property>() {{
                    add(prop_101_1); add(prop_101_2);
                }},
                PanelType.EPD252.getValue(),
                ""));

        // Passes "OCCUPIED" as its text string where most text properties pass an empty string. It
        // is also white, unlike the three black rows after it.
        final TextProperty prop_102_1  = new TextProperty(0, 1, 1, "OCCUPIED", 55, 8, 180, 24, 24, Color.WHITE, R.string.hint_title,"",1,true);
        // The three black rows step by 23 in their second integer: 45, 68, 91.
        final TextProperty prop_102_2  = new TextProperty(1, 1, 1, "", 10, 45, 270, 18, 18, Color.BLACK, R.string.hint_target,"",1,true);
        final TextProperty prop_102_3  = new TextProperty(2, 1, 1, "", 10, 68, 270, 18, 18, Color.BLACK, R.string.hint_how_long,"",1,true);
        final TextProperty prop_102_4  = new TextProperty(3, 1, 1, "", 10, 91, 270, 18, 18, Color.BLACK, R.string.hint_who,"",1,true);
        templateList10.add(new Template(
                1,
                "INTERNAL",
                R.drawable.sign_epd252_2,
                "landscape",
                new ArrayList<Property>() {{
                    add(prop_102_1); add(prop_102_2); add(prop_102_3); add(prop_102_4);
                }},
                PanelType.EPD252.getValue(),
                ""));

        // Group 9 registered with the guide_epd252 drawable.
        tempOptList.add(new TempOpt(9, R.drawable.guide_epd252, R.string.guide_sign, templateList10));

        // Group 10 holds one EPD252 memo template.
        final ArrayList<Template> templateList11 = new ArrayList<>(); //MemoEPD252

        // Like the EPD250 memos it passes false as its final flag. Its fourth and fifth integers
        // are equal at 18, where the EPD250 memos use 60 and 14.
        final TextProperty prop_111_1  = new TextProperty(0, 1, 1, "", 50, 45, 270, 18, 18, Color.BLACK, R.string.hint_note_content,"",3,false);
        templateList11.add(new Template(
                0,
                "INTERNAL",
                R.drawable.memo_epd252_1,
                "landscape",
                new ArrayList<Property>() {{
                    add(prop_111_1);
                }},
                PanelType.EPD252.getValue(),
                ""));

        // Group 10 registered with id 10 and the memo string.
        tempOptList.add(new TempOpt(10, R.drawable.memo_epd252, R.string.memo, templateList11));

        // Group 11, nameplates for EPD252: three templates that each end or finish with a white
        // company row.
        final ArrayList<Template> templateList12 = new ArrayList<>(); //NamePlate252

        // The name row uses 20 and 24 for its fourth and fifth integers, the only unequal pair in
        // this template.
        final TextProperty prop_121_1  = new TextProperty(0, 1, 1, "", 160, 50, 100, 20, 24, Color.BLACK, R.string.hint_name,"",3,true);
        final TextProperty prop_121_2  = new TextProperty(1, 1, 1, "", 160, 80, 100, 16, 16, Color.BLACK, R.string.hint_eng_name,"",3,true);
        final TextProperty prop_121_3  = new TextProperty(2, 1, 1, "", 50, 50, 100, 18, 18, Color.BLACK, R.string.hint_position,"",3,true);
        // The white company property, with integers 110, 5, 150, 16, 16 and trailing integer 5,
        // appears with the same values in all three templates of this group.
        final TextProperty prop_121_4  = new TextProperty(3, 1, 1, "", 110, 5, 150, 16, 16, Color.WHITE, R.string.hint_busi_company,"",5,true);
        templateList12.add(new Template(
                0,
                "INTERNAL",
                R.drawable.nameplate_epd252_1,
                "landscape",
                new ArrayList<Property>() {{
                    add(prop_121_1); add(prop_121_2); add(prop_121_3); add(prop_121_4);
                }},
                PanelType.EPD252.getValue(),
                ""));

        // Report-to row with first integer 125.
        final TextProperty prop_122_1  = new TextProperty(0, 1, 1, "", 125, 55, 140, 16, 16, Color.BLACK, R.string.hint_report_to,"",3,true);
        // A DateProperty sits between two text properties, numbered 1 in this template.
        final DateProperty prop_122_2  = new DateProperty(1, 1, "", 135, 80, 140, 16, 16, Color.BLACK, R.string.hint_on_board_date,"",3  );
        final TextProperty prop_122_3  = new TextProperty(2, 1, 1, "", 110, 5, 150, 16, 16, Color.WHITE, R.string.hint_busi_company,"",5,true);
        templateList12.add(new Template(
                1,
                "INTERNAL",
                R.drawable.nameplate_epd252_2,
                "landscape",
                new ArrayList<Property>() {{
                    add(prop_122_1); add(prop_122_2); add(prop_122_3);
                }},
                PanelType.EPD252.getValue(),
                ""));

        // Product model and description rows use 14 for their fourth and fifth integers.
        final TextProperty prop_123_1  = new TextProperty(0, 1, 1, "", 145, 57, 170, 14, 14, Color.BLACK, R.string.hint_product_model,"",3,true);
        final TextProperty prop_123_2  = new TextProperty(1, 1, 1, "", 161, 81, 160, 14, 14, Color.BLACK, R.string.hint_product_description,"",3,true);
        final TextProperty prop_123_3  = new TextProperty(2, 1, 1, "", 110, 5, 150, 16, 16, Color.WHITE, R.string.hint_busi_company,"",5,true);
        templateList12.add(new Template(
                2,
                "INTERNAL",
                R.drawable.nameplate_epd252_3,
                "landscape",
                new ArrayList<Property>() {{
                    add(prop_123_1); add(prop_123_2); add(prop_123_3);
                }},
                PanelType.EPD252.getValue(),
                ""));

        // Group 11 registered with the name_card_epd252 drawable.
        tempOptList.add(new TempOpt(11, R.drawable.name_card_epd252, R.string.nameplate, templateList12));

        // Group 12, invitations for EPD353, both in portrait. From here on, templates use blue,
        // red and green. The EPD250 and EPD252 templates in this method use only black and white.
        final ArrayList<Template> templateList13 = new ArrayList<>(); //Invitation EPD353
        // First integer 0 with third integer 448, the same pair used by all four text properties
        // in this group.
        final TextProperty prop_131_1  = new TextProperty(0, 1, 1, "", 0, 30, 448, 44, 44, Color.BLUE, R.string.hint_movie_title,"",1,true);
        // Passes "Coming Soon" as its text string while its hint is hint_movie_time.
        final TextProperty prop_131_2  = new TextProperty(1, 1, 1, "Coming Soon", 0, 480, 448, 40, 40, Color.BLUE, R.string.hint_movie_time,"",1,true);
        // The image comes third in the list, after the two text rows. Its last two integers are
        // 350 and 351.
        final ImageProperty prop_131_3  = new ImageProperty(2, 50, 111, 350, 351, "1", "");
        templateList13.add(new Template(
                0,
                "INTERNAL",
                R.drawable.invitation_epd353_1,
                "portrait",
                new ArrayList<Property>() {{
                    add(prop_131_1); add(prop_131_2); add(prop_131_3);
                }},
                PanelType.EPD353.getValue(),
                ""));

        // A red festival row and a black interval row.
        final TextProperty prop_132_1  = new TextProperty(0, 1, 1, "", 0, 410, 448, 36, 36, Color.RED, R.string.hint_festival,"",1,true);
        final TextProperty prop_132_2  = new TextProperty(1, 1, 1, "", 0, 470, 448, 28, 28, Color.BLACK, R.string.hint_festival_interval,"",1,true);
        // The image in the second invitation template has 350 and 270 as its last two integers.
        final ImageProperty prop_132_3  = new ImageProperty(2, 50, 96, 350, 270, "1", "");
        templateList13.add(new Template(
                1,
                "INTERNAL",
                R.drawable.invitation_epd353_2,
                "portrait",
                new ArrayList<Property>() {{
                    add(prop_132_1); add(prop_132_2); add(prop_132_3);
                }},
                PanelType.EPD353.getValue(),
                ""));

        // Group 12 registered with the invitation_epd353 drawable.
        tempOptList.add(new TempOpt(12, R.drawable.invitation_epd353, R.string.invitation, templateList13));

        // Group 13, production boards. Its two portrait EPD353 templates pair white label rows
        // carrying preset text with blue value rows that start empty.
        final ArrayList<Template> templateList14 = new ArrayList<>(); //Production EPD353

        // The label rows, numbered 0 to 5, pass "Model." to "Remark." as their text string. Their
        // second integer steps by 55, from 130 to 405.
        final TextProperty prop_142_1  = new TextProperty(0, 1, 1, "Model.", 50, 130, 120, 28, 28, Color.WHITE, R.string.hint_column_model,"",3,true);
        final TextProperty prop_142_2  = new TextProperty(1, 1, 1, "P/N.", 50, 185, 120, 28, 28, Color.WHITE, R.string.hint_column_pn,"",3,true);
        final TextProperty prop_142_3  = new TextProperty(2, 1, 1, "MO.", 50, 240, 120, 28, 28, Color.WHITE, R.string.hint_column_mo,"",3,true);
        final TextProperty prop_142_4  = new TextProperty(3, 1, 1, "Station.", 50, 295, 120, 28, 28, Color.WHITE, R.string.hint_column_station,"",3,true);
        final TextProperty prop_142_5  = new TextProperty(4, 1, 1, "Arrival.", 50, 350, 120, 28, 28, Color.WHITE, R.string.hint_column_arrival,"",3,true);
        final TextProperty prop_142_6  = new TextProperty(5, 1, 1, "Remark.", 50, 405, 120, 28, 28, Color.WHITE, R.string.hint_column_remark,"",3,true);

        // The value rows, numbered 6 to 11, repeat the labels' second integers, so row 6 pairs
        // with label 0 at 130 and row 11 with label 5 at 405. Their first integer, 170, equals a
        // label's first integer plus its third: 50 + 120.
        final TextProperty prop_142_7  = new TextProperty(6,  1, 1, "", 170, 130, 240, 28, 28, Color.BLUE, R.string.hint_product_model,"",3,true);
        final TextProperty prop_142_8  = new TextProperty(7,  1, 1, "", 170, 185, 240, 28, 28, Color.BLUE, R.string.hint_product_pn,"",3,true);
        final TextProperty prop_142_9  = new TextProperty(8,  1, 1, "", 170, 240, 240, 28, 28, Color.BLUE, R.string.hint_product_mo,"",3,true);
        final TextProperty prop_142_10 = new TextProperty(9,  1, 1, "", 170, 295, 240, 28, 28, Color.BLUE, R.string.hint_product_station,"",3,true);
        final TextProperty prop_142_11 = new TextProperty(10, 1, 1, "", 170, 350, 240, 28, 28, Color.BLUE, R.string.hint_product_arrival,"",3,true);
        final TextProperty prop_142_12 = new TextProperty(11, 1, 1, "", 170, 405, 240, 28, 28, Color.BLUE, R.string.hint_product_remark,"",3,true);

        // A BarcodeProperty takes a number, four integers and three strings. The last string,
        // "code128", names the Code 128 barcode standard. The first string is fixed text and the
        // second is "Product ID".
        final BarcodeProperty prop_142_13 = new BarcodeProperty(12, 220, 480, 170, 40, "A04762410232423423432", "Product ID", "code128" );
        templateList14.add(new Template(
                0,
                "INTERNAL",
                R.drawable.production_epd353_2,
                "portrait",
                new ArrayList<Property>() {{
                    // Thirteen properties in order of their first argument, 0 to 12: six labels,
                    // six values, then the barcode.
                    add(prop_142_1); add(prop_142_2); add(prop_142_3); add(prop_142_4); add(prop_142_5); add(prop_142_6);
                    add(prop_142_7); add(prop_142_8); add(prop_142_9); add(prop_142_10); add(prop_142_11); add(prop_142_12);
                    add(prop_142_13);
                }},
                PanelType.EPD353.getValue(),
                ""));

        // A green title with preset "Model Name" heads the second production template.
        final TextProperty prop_143_1  = new TextProperty(0, 1, 1, "Model Name", 50, 88, 340, 40, 40, Color.GREEN, R.string.hint_product_model,"",1,true);
        // The stage labels "SMT" to "SHIPPING" use 28 and 26 as their fourth and fifth integers.
        // Their second integer steps by 65, from 205 to 465.
        final TextProperty prop_143_2  = new TextProperty(1, 1, 1, "SMT",45, 205, 130, 28, 26, Color.WHITE, R.string.hint_column_smt, "",3,true );
        final TextProperty prop_143_3  = new TextProperty(2, 1, 1, "DIP",45, 270, 130, 28, 26, Color.WHITE, R.string.hint_column_dip, "",3,true );
        final TextProperty prop_143_4  = new TextProperty(3, 1, 1, "TEST",45, 335, 130, 28, 26, Color.WHITE, R.string.hint_column_test, "",3,true );
        final TextProperty prop_143_5  = new TextProperty(4, 1, 1, "PACKING",45, 400, 130, 28, 26, Color.WHITE, R.string.hint_column_packing, "",3,true );
        final TextProperty prop_143_6  = new TextProperty(5, 1, 1, "SHIPPING",45, 465, 130, 28, 26, Color.WHITE, R.string.hint_column_shipping, "",3,true );
        // The value rows start at 180 for their first integer, five past a label's 45 + 130 = 175.
        // They share the labels' second integers row by row.
        final TextProperty prop_143_7  = new TextProperty(6,  1, 1, "", 180, 205, 240, 28, 28, Color.BLUE, R.string.hint_product_smt,"",3,true);
        final TextProperty prop_143_8  = new TextProperty(7,  1, 1, "", 180, 270, 240, 28, 28, Color.BLUE, R.string.hint_product_dip,"",3,true);
        final TextProperty prop_143_9 = new TextProperty(8,  1, 1, "", 180, 335, 240, 28, 28, Color.BLUE, R.string.hint_product_test,"",3,true);
        final TextProperty prop_143_10 = new TextProperty(9, 1, 1, "", 180, 400, 240, 28, 28, Color.BLUE, R.string.hint_product_packing,"",3,true);
        final TextProperty prop_143_11 = new TextProperty(10, 1, 1, "", 180, 465, 240, 28, 28, Color.BLUE, R.string.hint_product_shipping,"",3,true);
        templateList14.add(new Template(
                1,
                "INTERNAL",
                R.drawable.production_epd353_3,
                "portrait",
                new ArrayList<Property>() {{
                    add(prop_143_1); add(prop_143_2); add(prop_143_3); add(prop_143_4); add(prop_143_5); add(prop_143_6);
                    add(prop_143_7); add(prop_143_8); add(prop_143_9); add(prop_143_10); add(prop_143_11);
                }},
                PanelType.EPD353.getValue(),
                ""));

        // Group 13 registered with the production_epd353 drawable.
        tempOptList.add(new TempOpt(13, R.drawable.production_epd353, R.string.production, templateList14));

        // Group 14, retail: two EPD353 templates, the first in portrait and the second in
        // landscape.
        final ArrayList<Template> templateList15 = new ArrayList<>(); //Retail EPD353
        // A white title "Best Selling" with 408 as its third integer.
        final TextProperty prop_151_1  = new TextProperty(0, 1, 1, "Best Selling", 50, 85, 408, 44, 44, Color.WHITE, R.string.hint_sell_title,"",1,true);
        // Red rank labels "TOP1." to "TOP5." step by 50 in their second integer, from 170 to 370.
        final TextProperty prop_151_2  = new TextProperty(1, 1, 1, "TOP1.", 50, 170, 120,  40, 40, Color.RED, R.string.hint_top_1,"",3,true);
        final TextProperty prop_151_3  = new TextProperty(2, 1, 1, "TOP2.", 50, 220, 120,  40, 40, Color.RED, R.string.hint_top_2,"",3,true);
        final TextProperty prop_151_4  = new TextProperty(3, 1, 1, "TOP3.", 50, 270, 120,  40, 40, Color.RED, R.string.hint_top_3,"",3,true);
        final TextProperty prop_151_5  = new TextProperty(4, 1, 1, "TOP4.", 50, 320, 120,  40, 40, Color.RED, R.string.hint_top_4,"",3,true);
        final TextProperty prop_151_6  = new TextProperty(5, 1, 1, "TOP5.", 50, 370, 120,  40, 40, Color.RED, R.string.hint_top_5,"",3,true);

        // Blue product rows share the labels' second integers. Their first integer, 170, again
        // equals a label's 50 plus its third integer 120.
        final TextProperty prop_151_7  = new TextProperty(6, 1, 1, "", 170, 170, 240,  40, 40, Color.BLUE, R.string.hint_top_1_product,"",3,true);
        final TextProperty prop_151_8  = new TextProperty(7, 1, 1, "", 170, 220, 240,  40, 40, Color.BLUE, R.string.hint_top_2_product,"",3,true);
        final TextProperty prop_151_9  = new TextProperty(8, 1, 1, "", 170, 270, 240,  40, 40, Color.BLUE, R.string.hint_top_3_product,"",3,true);
        final TextProperty prop_151_10  = new TextProperty(9, 1, 1, "", 170, 320, 240,  40, 40, Color.BLUE, R.string.hint_top_4_product,"",3,true);
        final TextProperty prop_151_11  = new TextProperty(10, 1, 1, "", 170, 370, 240,  40, 40, Color.BLUE, R.string.hint_top_5_product,"",3,true);
        // The image is numbered 11, last in the list, and passes "1" as its first string.
        final ImageProperty prop_151_12  = new ImageProperty(11, 148, 490, 160,  88, "1","");
        templateList15.add(new Template(
                0,
                "INTERNAL",
                R.drawable.retail_epd353_1,
                "portrait",
                new ArrayList<Property>() {{
                    add(prop_151_1); add(prop_151_2); add(prop_151_3); add(prop_151_4); add(prop_151_5); add(prop_151_6);
                    add(prop_151_7); add(prop_151_8); add(prop_151_9); add(prop_151_10); add(prop_151_11); add(prop_151_12);
                }},
                PanelType.EPD353.getValue(),
                ""));

            // The second retail template, declared landscape although the first template in this
            // EPD353 group is portrait.
            final TextProperty prop_152_1 = new TextProperty(0, 1, 1, "Chef's Special", 80, 68, 480, 40, 40, Color.WHITE, R.string.hint_menu,"",1,true);

            final TextProperty prop_152_2 = new TextProperty(1, 1, 1, "Top1", 70, 150, 140, 24, 24, Color.RED, R.string.hint_top1,"",3,true);
            final TextProperty prop_152_3 = new TextProperty(2, 1, 1, "", 70, 190, 350, 38, 38, Color.BLACK, R.string.hint_top1_name,"",3,true);
            // Within a template, images take "1", "2" and so on as their first string in list
            // order. This template and the first two bulletin templates each have two images.
            final ImageProperty prop_152_4 = new ImageProperty(3, 430, 150, 140, 100, "1", "");

            final TextProperty prop_152_5 = new TextProperty(4, 1, 1, "Top2", 70, 250, 140, 24, 24, Color.RED, R.string.hint_top2,"",3,true);
            final TextProperty prop_152_6 = new TextProperty(5, 1, 1, "",70, 290, 350, 38, 38, Color.BLACK, R.string.hint_top2_name,"",3,true);
            // The second image sits 110 below the first in its second integer (150 to 260), while
            // the text rows step by 100.
            final ImageProperty prop_152_7 = new ImageProperty(6, 430, 260, 140, 100, "2", "");

            // A white text row with trailing integer 3 closes this template.
            final TextProperty prop_152_8 = new TextProperty(7, 1, 1, "", 30, 388, 330, 28, 28, Color.WHITE, R.string.hint_month,"",3,true);
        templateList15.add(new Template(
                1,
                "INTERNAL",
                R.drawable.retail_epd353_2,
                "landscape",
                new ArrayList<Property>() {{
                    add(prop_152_1); add(prop_152_2); add(prop_152_3); add(prop_152_4); add(prop_152_5);
                    add(prop_152_6); add(prop_152_7); add(prop_152_8);
                }},
                PanelType.EPD353.getValue(),
                ""));

        // Group 14 registered with the retail_epd353 drawable.
        tempOptList.add(new TempOpt(14, R.drawable.retail_epd353, R.string.retail, templateList15));

        // Group 15, bulletins: four EPD353 templates. Number 2 is portrait and the other three are
        // landscape.
        final ArrayList<Template> templateList16 = new ArrayList<>(); //Bulletin EPD353

        // A white title with preset "Therapy Room" and 46 for its fourth and fifth integers.
        final TextProperty prop_161_1  = new TextProperty(0, 1, 1, "Therapy Room", 80, 42, 480, 46, 46, Color.WHITE, R.string.hint_room_no, "",1,true);

            // The doctor and nurse blocks each pair a red label, a larger black name row and an
            // image. The nurse rows sit 110 below the doctor rows (175 to 285, 170 to 280) and the
            // nurse image 130 below (113 to 243).
            final TextProperty prop_161_2  = new TextProperty(1, 1, 1, "Doctor", 210, 175, 200, 28, 28, Color.RED, R.string.hint_doctor,"",3,true);
            final TextProperty prop_161_3  = new TextProperty(2, 1, 1, "",  300, 170, 250, 36, 36, Color.BLACK, R.string.hint_doctor_name,"",3,true);
            final ImageProperty prop_161_4  = new ImageProperty(3, 75,  113, 110, 120, "1", "");

            final TextProperty prop_161_5  = new TextProperty(4, 1, 1, "Nurse", 210, 285, 200, 28, 28, Color.RED, R.string.hint_nurse,"",3,true);
            final TextProperty prop_161_6  = new TextProperty(5, 1, 1, "",  300, 280, 250, 36, 36, Color.BLACK, R.string.hint_nurse_name,"",3,true);
            final ImageProperty prop_161_7  = new ImageProperty(6,  75, 243, 110, 120, "2", "");

            // A date property with 1 as its trailing integer. The other DateProperty calls in this
            // method pass 3.
            final DateProperty prop_161_8  = new DateProperty(7, 1, "", 445, 393, 130, 20, 20, Color.BLACK, R.string.hint_date_2, "",1 );
        templateList16.add(new Template(
                0,
                "INTERNAL",
                R.drawable.bulletin_epd353_1,
                "landscape",
                new ArrayList<Property>() {{
                    add(prop_161_1); add(prop_161_2); add(prop_161_3); add(prop_161_4); add(prop_161_5);
                    add(prop_161_6); add(prop_161_7); add(prop_161_8);
                }},
                PanelType.EPD353.getValue(),
                ""));

            // A white status row with preset "BOOKED".
            final TextProperty prop_162_1  = new TextProperty(0, 1, 1, "BOOKED", 70, 70, 480, 46, 46, Color.WHITE, R.string.hint_book_status,"",1,true);

            final TextProperty prop_162_2  = new TextProperty(1, 1, 1, "", 40, 150, 450, 30, 30, Color.BLACK, R.string.hint_room_number,"",3,true);
            final TextProperty prop_162_3  = new TextProperty(2, 1, 1, "", 40, 195, 450, 34, 34, Color.BLACK, R.string.hint_book_time,"",3,true);
            final TextProperty prop_162_4  = new TextProperty(3, 1, 1, "", 40, 250, 450, 30, 30, Color.BLACK, R.string.hint_meeting_title,"",3,true);
            // The host-position and host rows pass 5 as the trailing integer and start at 120 for
            // their first integer.
            final TextProperty prop_162_5  = new TextProperty(4, 1, 1, "", 120, 310, 350, 24, 24, Color.BLACK, R.string.hint_host_position,"",5,true);
            final TextProperty prop_162_6  = new TextProperty(5, 1, 1, "", 120, 340, 350, 24, 24, Color.BLACK, R.string.hint_host,"",5,true);
            // Two images numbered "1" and "2" in list order.
            final ImageProperty prop_162_7  = new ImageProperty(6, 480, 270, 80, 100, "1", "");
            final ImageProperty prop_162_8  = new ImageProperty(7, 330, 380, 240, 55, "2", "");

        templateList16.add(new Template(
                1,
                "INTERNAL",
                R.drawable.bulletin_epd353_2,
                "landscape",
                new ArrayList<Property>() {{
                    add(prop_162_1); add(prop_162_2); add(prop_162_3); add(prop_162_4); add(prop_162_5);
                    add(prop_162_6); add(prop_162_7); add(prop_162_8);
                }},
                PanelType.EPD353.getValue(),
                ""));

            // The portrait template of this group. Its preset strings "OPEN ", "CLOSE ", "AM " and
            // "PM " each end with a trailing space.
            final TextProperty prop_163_1 = new TextProperty(0, 1, 1, "Open Hour", 30, 50, 408, 44, 44, Color.WHITE, R.string.hint_open_hour,"",1,true);
            final TextProperty prop_163_2 = new TextProperty(1, 1, 1, "OPEN ", 50, 320, 240, 24, 24, Color.BLACK, R.string.hint_open_title,"",3,true);
            final TextProperty prop_163_3 = new TextProperty(2, 1, 1, "CLOSE ", 50, 405, 240, 24, 24, Color.BLACK, R.string.hint_close_title,"",3,true);
            final TextProperty prop_163_4 = new TextProperty(3, 1, 1, "AM ", 145, 305, 240, 40, 40, Color.BLACK, R.string.hint_open,"",3,true);
            final TextProperty prop_163_5 = new TextProperty(4, 1, 1, "PM ", 145, 390, 240, 40, 40, Color.BLACK, R.string.hint_close,"",3,true);
            // A single image numbered "1" last in the list.
            final ImageProperty prop_163_6 = new ImageProperty(5, 145, 470, 160, 90, "1", "");
        templateList16.add(new Template(
                2,
                "INTERNAL",
                R.drawable.bulletin_epd353_3,
                "portrait",
                new ArrayList<Property>() {{
                    add(prop_163_1); add(prop_163_2); add(prop_163_3); add(prop_163_4); add(prop_163_5); add(prop_163_6);
                }},
                PanelType.EPD353.getValue(),
                ""));

            // A QrcodeProperty takes a number, four integers, a link string and a prompt string.
            // The two QR properties differ in their second integer, 230 against 330, and in their
            // link.
            final QrcodeProperty prop_164_1  = new QrcodeProperty(0, 478, 230, 80, 80, "http://www.google.com", "Enter your link");
            final QrcodeProperty prop_164_2  = new QrcodeProperty(1, 478, 330, 80, 80, "http://www.youtube.com", "Enter your link");
            final ImageProperty prop_164_3  = new ImageProperty(3, 30, 30, 240, 55, "1", "");
        templateList16.add(new Template(
                3,
                "INTERNAL",
                R.drawable.bulletin_epd353_4,
                "landscape",
                new ArrayList<Property>() {{
                    // This template holds only the two QR properties and one image, with no text.
                    add(prop_164_1); add(prop_164_2); add(prop_164_3);
                }},
                PanelType.EPD353.getValue(),
                ""));

        // Group 15 registered with the bulletin_epd353 drawable.
        tempOptList.add(new TempOpt(15, R.drawable.bulletin_epd353, R.string.bulletin, templateList16));

        // Group 16, playground, mixes panels: three EPD250 templates numbered 0 to 2, five EPD252
        // templates numbered 0 to 4, and one EPD353 template numbered 0. The numbering restarts at
        // each panel change, so within this group a template's number alone does not tell
        // templates apart; its panel value is needed too.
        final ArrayList<Template> templateList17 = new ArrayList<>(); // Playground
        // A single image with integers 0, 0, 296, 128. The EPD252 copy below uses the same
        // numbers.
        final ImageProperty  prop_171_1  = new ImageProperty(0, 0, 0, 296, 128, "1","");
        templateList17.add(new Template(
                0,
                "INTERNAL",
                R.drawable.play_1,
                "landscape",
                new ArrayList<Property>() {{
                    add(prop_171_1);
                }},
                PanelType.EPD250.getValue(),
                ""));


        // The same name row and 90 by 90 image values are built again for EPD252 in prop_176_1 and
        // prop_176_3.
        final TextProperty prop_172_1  = new TextProperty(0, 1, 1, "", 30, 50, 250, 24, 22, Color.BLACK, R.string.hint_name,"",3,true  );
        final ImageProperty  prop_172_3  = new ImageProperty(1, 180, 20, 90, 90,"1","");
        templateList17.add(new Template(
                1,
                "INTERNAL",
                R.drawable.play_2,
                "landscape",
                new ArrayList<Property>() {{
                    add(prop_172_1);
                    add(prop_172_3);
                }},
                PanelType.EPD250.getValue(),
                ""));

        // Name row and note row beside an image. The note row passes false as its final flag, like
        // the other note-content rows.
        final TextProperty prop_173_1  = new TextProperty(0, 1, 1, "", 160, 30, 100, 24, 22, Color.BLACK, R.string.hint_name,"",3,true  );
        final TextProperty prop_173_2  = new TextProperty(1, 1, 1, "", 160, 60, 130, 24, 12, Color.BLACK, R.string.hint_note_content,"",3,false  );
        final ImageProperty  prop_173_3  = new ImageProperty(2, 30, 15, 100, 100,"1","");
        templateList17.add(new Template(
                2,
                "INTERNAL",
                R.drawable.play_3,
                "landscape",
                new ArrayList<Property>() {{
                    add(prop_173_1);
                    add(prop_173_2);
                    add(prop_173_3);
                }},
                PanelType.EPD250.getValue(),
                ""));

        // Same values and the same play_1 drawable as prop_171_1, but registered under EPD252.
        final ImageProperty  prop_174_1  = new ImageProperty(0, 0, 0, 296, 128, "1","");
        templateList17.add(new Template(
                0,
                "INTERNAL",
                R.drawable.play_1,
                "landscape",
                new ArrayList<Property>() {{
                    add(prop_174_1);
                }},
                PanelType.EPD252.getValue(),
                ""));

        // Four text rows at two heights, 6 and 33 for their second integer, with first integers 55
        // and 175 or 210.
        final TextProperty prop_175_1  = new TextProperty(0, 1, 1, "", 55, 6, 140, 14, 14, Color.BLACK, R.string.hint_item,"",3,true  );
        final TextProperty prop_175_2  = new TextProperty(1, 1, 1, "", 55, 33, 140, 14, 14, Color.BLACK, R.string.hint_note,"",3,true  );
        final TextProperty prop_175_3  = new TextProperty(2, 1, 1, "", 175, 6, 140, 14, 14, Color.BLACK, R.string.hint_id,"",3,true  );
        final TextProperty prop_175_4  = new TextProperty(3, 1, 1, "", 210, 33, 140, 14, 14, Color.BLACK, R.string.hint_inventory,"",3,true  );
        // A white date property with trailing integer 3.
        final DateProperty  prop_175_5  = new DateProperty(4, 1, "", 85, 102, 140, 14, 14, Color.WHITE, R.string.hint_expired_date,"",3  );
        // A barcode with shorter fixed text and "ID" as its second string, still in the "code128"
        // format.
        final BarcodeProperty prop_175_6 = new BarcodeProperty(5, 10, 60, 280, 30, "A04762410", "ID", "code128" );
        templateList17.add(new Template(
                1,
                "INTERNAL",
                R.drawable.play_6,
                "landscape",
                new ArrayList<Property>() {{
                    add(prop_175_1);
                    add(prop_175_2);
                    add(prop_175_3);
                    add(prop_175_4);
                    add(prop_175_5);
                    add(prop_175_6);
                }},
                PanelType.EPD252.getValue(),
                ""));

        final TextProperty prop_176_1  = new TextProperty(0, 1, 1, "", 30, 50, 250, 24, 22, Color.BLACK, R.string.hint_name,"",3,true  );
        final ImageProperty  prop_176_3  = new ImageProperty(1, 180, 20, 90, 90,"1","");
        templateList17.add(new Template(
                2,
                "INTERNAL",
                R.drawable.play_2,
                "landscape",
                new ArrayList<Property>() {{
                    add(prop_176_1);
                    add(prop_176_3);
                }},
                PanelType.EPD252.getValue(),
                ""));

        // Same values as prop_173_1 to prop_173_3, rebuilt for the EPD252 version of play_3.
        final TextProperty prop_177_1  = new TextProperty(0, 1, 1, "", 160, 30, 100, 24, 22, Color.BLACK, R.string.hint_name,"",3,true  );
        final TextProperty prop_177_2  = new TextProperty(1, 1, 1, "", 160, 60, 130, 24, 12, Color.BLACK, R.string.hint_note_content,"",3,false  );
        final ImageProperty  prop_177_3  = new ImageProperty(2, 30, 15, 100, 100,"1","");
        templateList17.add(new Template(
                3,
                "INTERNAL",
                R.drawable.play_3,
                "landscape",
                new ArrayList<Property>() {{
                    add(prop_177_1);
                    add(prop_177_2);
                    add(prop_177_3);
                }},
                PanelType.EPD252.getValue(),
                ""));

        // Two full-width rows with trailing integer 1. The note row again passes false as its
        // final flag.
        final TextProperty prop_178_1  = new TextProperty(0, 1, 1, "", 5, 30, 280, 24, 22, Color.BLACK, R.string.hint_name,"",1,true  );
        final TextProperty prop_178_2  = new TextProperty(1, 1, 1, "", 5, 60, 280, 24, 16, Color.BLACK, R.string.hint_note_content,"",1,false  );
        templateList17.add(new Template(
                4,
                "INTERNAL",
                R.drawable.play_4,
                "landscape",
                new ArrayList<Property>() {{
                    add(prop_178_1);
                    add(prop_178_2);
                }},
                PanelType.EPD252.getValue(),
                ""));

        // A full-panel image for EPD353. Its last two integers come from
        // PanelType.EPD353.getWidth() and getHeight() rather than from literals like the 296 by
        // 128 images above.
        final ImageProperty  prop_179_1  = new ImageProperty(0, 0, 0, PanelType.EPD353.getWidth(), PanelType.EPD353.getHeight(),"1","");
        // Numbered 0 again because it is the first EPD353 template in this group, and declared
        // landscape.
        templateList17.add(new Template(
                0,
                "INTERNAL",
                R.drawable.play_5,
                "landscape",
                new ArrayList<Property>() {{
                    add(prop_179_1);
                }},
                PanelType.EPD353.getValue(),
                ""));

        // The last group, id 16, so the returned list holds seventeen entries at indices 0 to 16.
        tempOptList.add(new TempOpt(16, R.drawable.etc, R.string.playground, templateList17));

        // The list is returned as built, without a read-only wrapper, so a caller may add, remove
        // or reorder groups in the copy it received.
        return tempOptList;
    }

}
