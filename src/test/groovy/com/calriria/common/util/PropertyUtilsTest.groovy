/*
 * Checks that PropertyUtils.put rewrites a properties file in place, keeping existing keys in file
 * order and appending new ones. It also checks that missing or empty files yield null and that put
 * never creates a file.
 */
package com.calriria.common.util

import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class PropertyUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder()

    @Test
    void putRewritesTheFileKeepingItsKeyOrderAndValues() {
        File file = tmp.newFile('app.properties')
        file.text = 'zeta=1\nalpha=2\nmike=three\nbravo=4\nyankee=5\ncharlie=6\nxray=7\n'

        assert PropertyUtils.put(file, 'alpha', 'two')
        assert PropertyUtils.put(file, 'delta', 'new')

        List<String> expected = ['zeta=1', 'alpha=two', 'mike=three', 'bravo=4', 'yankee=5', 'charlie=6', 'xray=7', 'delta=new']
        assert PropertyUtils.get(file).collect { k, v -> "$k=$v".toString() } == expected
        // Lines starting with # are skipped, so a header comment written with the file does not
        // affect the comparison.
        assert file.readLines().findAll { !it.startsWith('#') } == expected
        assert PropertyUtils.get(file.path, 'mike') == 'three'
    }

    @Test
    void aMissingOrEmptyFileGivesNoPropertiesAndIsNotCreated() {
        File missing = new File(tmp.root, 'missing.properties')
        assert PropertyUtils.get(missing) == null
        assert PropertyUtils.get(missing, 'key') == null
        assert !PropertyUtils.put(missing, 'key', 'value')
        assert !missing.exists()
        // An empty file also gives null, not an empty map.
        assert PropertyUtils.get(tmp.newFile('empty.properties')) == null
    }
}
