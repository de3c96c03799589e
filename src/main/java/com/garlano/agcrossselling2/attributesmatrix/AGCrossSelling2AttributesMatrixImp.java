/*
 * Loads the matrix once from its file, or from the built-in default when there is no file, and
 * keeps the part under the matrix key as the current definition. An update replaces that
 * definition in memory and writes it to the file under the given key. The next construction reads
 * the file back under the matrix key. Lookups walk the definition's data entries for one ping type
 * at a time.
 */
package com.garlano.agcrossselling2.attributesmatrix;

import com.garlano.agcrossselling2.utils.AGCrossSelling2Gson;
import com.garlano.agcrossselling2.utils.AGCrossSelling2Keys;
import com.garlano.agcrossselling2.utils.AGCrossSelling2Utils;
import com.garlano.agcrossselling2.utils.FileUtils;
import com.garlano.agcrossselling2.utils.GSONUtils;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.List;

/**
 * Matrix stored as {"mx": definition}; a definition's data entries map ping type codes to
 * {attribute: 1 to send, 0 to leave out}. Attributes that a type doesn't list are sent.
 */
public class AGCrossSelling2AttributesMatrixImp implements AGCrossSelling2AttributesMatrix {
    private AbstractMap<String, Object> definition;

    public AGCrossSelling2AttributesMatrixImp() {
        String savedMatrix = FileUtils.loadStringFromFileWithName(AGCrossSelling2Utils.AGCS2_MATRIX_FILENAME);
        if (savedMatrix == null) {
            savedMatrix = AGCrossSelling2Utils.AGCS2_MATRIX_DEFAULT;
        }
        HashMap<String, Object> matrix = AGCrossSelling2Gson.getSingleton().fromJson(savedMatrix, HashMap.class);
        definition = (AbstractMap<String, Object>) matrix.get(AGCrossSelling2Keys.ATTR_MATRIX);
    }

    @Override
    public Long getIdentifier() {
        Long identifier = GSONUtils.getLongFromMap(definition, AGCrossSelling2Keys.ATTR_MATRIX_ID);
        // A definition without an id reports the default matrix id.
        return identifier == null ? AGCrossSelling2Keys.ATTR_MATRIX_DEFAULT_ID : identifier;
    }

    @Override
    public void updateWithMapForGivenMXKey(AbstractMap<String, Object> definition, String key) {
        // The in-memory definition changes before the save, so lookups use it even if writing the
        // file fails.
        this.definition = definition;
        HashMap<String, Object> matrix = new HashMap<>();
        matrix.put(key, definition);
        FileUtils.saveStringToFileWithName(AGCrossSelling2Gson.getSingleton().toJson(matrix), AGCrossSelling2Utils.AGCS2_MATRIX_FILENAME);
    }

    @Override
    public boolean shouldSendAttributeWithPingType(String attribute, String pingTypeCode) {
        List<AbstractMap<String, Object>> data = (List<AbstractMap<String, Object>>) definition.get(AGCrossSelling2Keys.ATTR_MATRIX_DATA);
        if (data != null) {
            // Every entry is checked; entries that don't list the ping type are skipped, and the
            // first one that gives the attribute 0 decides.
            for (AbstractMap<String, Object> entry : data) {
                AbstractMap<String, Object> attributesOfType = (AbstractMap<String, Object>) entry.get(pingTypeCode);
                if (attributesOfType != null && GSONUtils.getIntFromMap(attributesOfType, attribute) == 0) {
                    return false;
                }
            }
        }
        // With no data list, or no entry holding a 0 for the attribute, the attribute is sent.
        return true;
    }
}
