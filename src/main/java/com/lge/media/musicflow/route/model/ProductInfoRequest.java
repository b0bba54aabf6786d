package com.lge.media.musicflow.route.model;

import com.lge.media.musicflow.route.RouteMessageType;

import java.util.Calendar;

/**
 * Announces the app's local time and id to the speaker.
 */
public class ProductInfoRequest extends MultiroomRequest<ProductInfoRequest.Data> {

    public ProductInfoRequest(boolean persist, String id) {
        super(RouteMessageType.PRODUCT_INFO.toString());
        Calendar cal = Calendar.getInstance();

        data = new Data();
        // Taken from the device's default time zone when the request is built.
        data.hour = cal.get(Calendar.HOUR_OF_DAY);
        data.min = cal.get(Calendar.MINUTE);
        data.day = getDayOfWeek(cal.get(Calendar.DAY_OF_WEEK));
        // persist sends 0; otherwise 1.
        data.option = persist ? 0 : 1;
        // The id is sent with the prefix "and", e.g. "and1234".
        data.id = "and" + id;
    }

    /**
     * Maps Calendar days to Monday=0 … Sunday=6: Calendar.MONDAY is 2, so Monday gives 0, Saturday
     * (7) gives 5, and Sunday (1) gives -1, which becomes 6.
     */
    private static int getDayOfWeek(int day) {
        day -= Calendar.MONDAY;
        if (day < 0) day = 6;
        return day;
    }

    @SuppressWarnings("unused")
    class Data {

        /* 현재 앱의 시간 (시간) */
        int hour;

        /* 현재 앱의 시간 (분) */
        int min;

        /* 현재 앱의 요일
         * (월요일 : 0, 화요일 : 1, 수요일: 2, 목요일 : 3, 금요일 : 4, 토요일 : 5, 일요일 : 6 */
        int day;

        int option;

        /* "and" + id */
        String id;

    }

}
