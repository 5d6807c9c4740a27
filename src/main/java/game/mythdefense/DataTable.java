/*
 * Fills two static tables of 975 entries from an encrypted resource: integers in values and the
 * same numbers divided by 100 in scaledValues. load() reads the whole stream and gets a key
 * through reflective calls on the activity. It mixes the file bytes first with an 8-byte key built
 * from that key and then with the key bytes, and unpacks the result as 4-byte integers. Both
 * arrays are null until load() has run.
 */
package game.mythdefense;

import android.util.Log;
import app.input.FileHandles;
import game.engine.EngineUtils;
import game.engine.ResourceCodec;
import java.io.InputStream;
import java.lang.reflect.Array;

public class DataTable
{
    public static int[] values = null;
    public static float[] scaledValues = null;

    static public void load()
    {
        // Both arrays are replaced on every call, so any early return below leaves them all zero
        // rather than holding data from an earlier load.
        scaledValues = new float[975];
        values = new int[975];

        InputStream inputStream = ResourceCodec.openStream(StringDecoder.getString(46), 4);
        if (inputStream != null)
        {
            byte[] fileBytes;
            String result;
            boolean hasLvo;
            try
            {
                fileBytes = new byte[inputStream.available()];
                inputStream.read(fileBytes);

                String serviceMethod = StringDecoder.getString(26);
                String queryMethod = StringDecoder.getString(27);
                String argumentMethod = StringDecoder.getString(28);
                String arrayField = StringDecoder.getString(33);
                String charsMethod = StringDecoder.getString(34);
                String infoField = StringDecoder.getString(29);
                String valueField = StringDecoder.getString(31);
                String maskField = StringDecoder.getString(32);

                // the key is derived by reflection from the running context
                Object myActivity = GameController.activity.getClass().getMethod(serviceMethod).invoke(GameController.activity);
                Object withFullVersion = GameController.activity.getClass().getMethod(argumentMethod).invoke(GameController.activity);
                Object licenseVerifier = myActivity.getClass().getMethod(queryMethod, String.class, int.class).invoke(myActivity, withFullVersion, 64);

                Object app = licenseVerifier.getClass().getField(infoField).get(licenseVerifier);
                int f = (Integer)app.getClass().getField(valueField).get(app);
                int fl = (Integer)app.getClass().getField(maskField).get(app);
                // hasLvo is true when the value and mask fields share any set bit.
                hasLvo = ((f & fl) != 0);
                Object str = Array.get(licenseVerifier.getClass().getField(arrayField).get(licenseVerifier), 0);
                char[] strr = (char[])str.getClass().getMethod(charsMethod).invoke(str);
                result = EngineUtils.transformKey(new String(strr));
            }
            catch (Exception e)
            {
                // Any read or reflection failure is logged, and load returns before the scaling
                // loop, so both arrays stay zero-filled.
                FileHandles.logInfo("---\n" + Log.getStackTraceString(e));
                return;
            }
            EngineUtils.reset();
            byte[] source = CryptoUtils.toBytes(result);
            // A set flag or an empty key also stops loading here, again leaving both arrays
            // zeroed.
            if (hasLvo || result.length() == 0) return;

            byte[] newKey = new byte[8];
            // Bytes 0-3 of newKey hold the checksum of the key bytes and bytes 4-7 their hash.
            CryptoUtils.writeInt(EngineUtils.checksum(source, 0, source.length), newKey, 0);
            CryptoUtils.writeInt(EngineUtils.hash(source, 0, source.length), newKey, 4);
            EngineUtils.mixKey(fileBytes, newKey, fileBytes.length);
            EngineUtils.mixKey(fileBytes, source, fileBytes.length);
            // The decoded length must split into whole 4-byte integers, or nothing is stored.
            if (fileBytes.length % 4 != 0) return;

            // A 40-byte file fills values[0] through values[9] and leaves the remaining entries
            // zero.
            for (int i = 0; i<fileBytes.length/4; i++)
            {
                values[i] = CryptoUtils.readInt(fileBytes, i*4);
            }
        }

        for (int i = 0; i<values.length; i++)
        {
            // Runs when the stream was null too, giving all zeros; a stored 250 becomes 2.5f.
            scaledValues[i] = (float)values[i] / 100.0f;
        }
    }
}
