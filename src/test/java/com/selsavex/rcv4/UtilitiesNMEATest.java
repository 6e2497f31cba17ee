package com.selsavex.rcv4;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The sentence rules that GPS from the router rests on: AsyncTaskGPS takes a position whose latitude text is longer than 5 characters. */
public class UtilitiesNMEATest {

    @Test
    public void fixesGiveSignedDegreesAndEverythingElseGivesEmpty() {
        // GGA with a fix, north and east: 48 deg 07.038' = 48.1173, 11 deg 31.000' = 11.516667
        String gga = "$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47";
        assertEquals(48.1173, Double.parseDouble(UtilitiesNMEA.getLat(gga)), 1e-9);
        assertEquals(11.516667, Double.parseDouble(UtilitiesNMEA.getLon(gga)), 1e-6);

        // RMC with a fix (status A), south and west give negative degrees
        String rmc = "$GPRMC,123519,A,3352.128,S,15112.558,W,022.4,084.4,230394,003.1,W*6A";
        assertEquals(-33.8688, Double.parseDouble(UtilitiesNMEA.getLat(rmc)), 1e-9);
        assertEquals(-151.2093, Double.parseDouble(UtilitiesNMEA.getLon(rmc)), 1e-9);

        // the checksum glued to the last field needed is not part of the hemisphere; any talker
        assertEquals(-151.2093, Double.parseDouble(UtilitiesNMEA.getLon(
                "$GNRMC,123519,A,3352.128,S,15112.558,W*1C")), 1e-9);

        String[] noPosition = {
            "$GPGGA,123519,4807.038,N,01131.000,E,0,00,99.99,,,,,,*4B", // GGA quality 0: no fix
            "$GPRMC,123519,V,3352.128,S,15112.558,W,0.0,0.0,230394,,,N*55", // RMC status V: void
            "$GPGGA,123519,,,,,1,08,0.9,,,,,,*47", // fix flagged but empty position fields
            "$GPRMC,123519,A,,,,,,,230394,,,A*6A",
            "$GPGSV,3,1,11,03,03,111,00,04,15,270,00,06,01,010,00,13,06,292,00*74", // other type
            "router gps feed ready", // not a sentence
        };
        for (String sentence : noPosition) {
            assertEquals(sentence, "", UtilitiesNMEA.getLat(sentence));
            assertEquals(sentence, "", UtilitiesNMEA.getLon(sentence));
        }
    }
}
