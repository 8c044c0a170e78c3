/*
 * Checks that a category read from config JSON survives being stored as a key and read back, and
 * that categories sort by display name, case-insensitively, then by id.
 */
package com.jallevex.apptray.dev.settings;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.jallevex.apptray.dev.model.app_configuration.CategoryType;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The stored key of a config category reads back as the same category; categories list by display name. */
public class CategoryTypeTest {

    @Test
    public void storedKeyReadsBackAsTheConfigsCategory() {
        // The display name contains a colon, which the key round trip must keep whole.
        CategoryType fromConfig = new Gson().fromJson("{\"id\":\"health\",\"display\":\"Health: Fitness\"}", CategoryType.class);
        CategoryType stored = new CategoryType(fromConfig.toKeyValue());
        assertEquals("health", stored.getId());
        assertEquals("Health: Fitness", stored.getDisplay());
        assertEquals(fromConfig.toKeyValue(), stored.toKeyValue());
    }

    @Test
    public void categoriesSortByDisplayNameIgnoringCaseThenById() {
        List<CategoryType> types = new ArrayList<>();
        // The keys are written as id, colon, display: the ids read back are the parts before the
        // colon.
        for (String key : Arrays.asList("zz:Puzzle", "b:arcade", "a:Action", "c:Arcade")) {
            types.add(new CategoryType(key));
        }
        // "Action" comes first. "arcade" and "Arcade" tie when case is ignored, so their ids b and
        // c decide the order, and "Puzzle" comes last: a, b, c, zz.
        Collections.sort(types);
        List<String> ids = new ArrayList<>();
        for (CategoryType type : types) {
            ids.add(type.getId());
        }
        assertEquals(Arrays.asList("a", "b", "c", "zz"), ids);
    }
}
