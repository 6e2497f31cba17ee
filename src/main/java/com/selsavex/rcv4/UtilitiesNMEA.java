package com.selsavex.rcv4;

/**
 * Reads the position from one NMEA 0183 sentence without white space: $..GGA or $..RMC from any
 * talker (GP, GN, ...). A sentence with a fix gives decimal degrees as String.valueOf(double),
 * south and west negative; no fix, another sentence type or a malformed sentence gives "".
 * The checksum after '*' is ignored.
 */
public class UtilitiesNMEA {

    public static String getLat(String sentence) {
        double[] position = parsePosition(sentence);
        if (null == position) {
            return "";
        }
        return String.valueOf(position[0]);
    }

    public static String getLon(String sentence) {
        double[] position = parsePosition(sentence);
        if (null == position) {
            return "";
        }
        return String.valueOf(position[1]);
    }

    // {lat, lon} of a sentence with a fix, else null
    private static double[] parsePosition(String sentence) {
        if (null == sentence || !sentence.startsWith("$")) {
            return null;
        }
        int star = sentence.indexOf('*');
        if (star >= 0) {
            sentence = sentence.substring(0, star);
        }
        String[] fields = sentence.split(",", -1);

        // address field: '$', two talker letters, three type letters; 'P' starts proprietary ones
        String address = fields[0];
        if (address.length() != 6 || address.charAt(1) == 'P') {
            return null;
        }
        String type = address.substring(3);

        int latIndex;
        if (type.equals("GGA")) {
            // $..GGA,time,lat,N,lon,E,quality,...
            if (fields.length < 7) {
                return null;
            }
            String quality = fields[6];
            if (quality.isEmpty() || quality.length() > 2 || !isDigits(quality)
                    || Integer.parseInt(quality) == 0) {
                return null;
            }
            latIndex = 2;
        } else if (type.equals("RMC")) {
            // $..RMC,time,status,lat,N,lon,E,...
            if (fields.length < 7 || !fields[2].equals("A")) {
                return null;
            }
            latIndex = 3;
        } else {
            return null;
        }

        double lat = parseCoordinate(fields[latIndex], fields[latIndex + 1], 2, 90, "N", "S");
        double lon = parseCoordinate(fields[latIndex + 2], fields[latIndex + 3], 3, 180, "E", "W");
        if (Double.isNaN(lat) || Double.isNaN(lon)) {
            return null;
        }
        return new double[] {lat, lon};
    }

    /**
     * ddmm.mmmm (degreeDigits 2) or dddmm.mmmm (degreeDigits 3) and its hemisphere letter to
     * signed decimal degrees; NaN when empty or malformed.
     */
    private static double parseCoordinate(String value, String hemisphere, int degreeDigits,
            int maxDegrees, String positive, String negative) {
        int dot = value.indexOf('.');
        String whole = (dot < 0) ? value : value.substring(0, dot);
        String decimals = (dot < 0) ? "" : value.substring(dot + 1);
        if (whole.length() != degreeDigits + 2 || !isDigits(whole)
                || (dot >= 0 && (decimals.isEmpty() || !isDigits(decimals)))) {
            return Double.NaN;
        }
        int degrees = Integer.parseInt(whole.substring(0, degreeDigits));
        double minutes = Double.parseDouble(value.substring(degreeDigits));
        if (minutes >= 60.0) {
            return Double.NaN;
        }
        double result = degrees + minutes / 60.0;
        if (result > maxDegrees) {
            return Double.NaN;
        }
        if (hemisphere.equals(negative)) {
            // adding 0.0 turns -0.0 into 0.0
            return -result + 0.0;
        }
        if (hemisphere.equals(positive)) {
            return result;
        }
        return Double.NaN;
    }

    private static boolean isDigits(String text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }
}
