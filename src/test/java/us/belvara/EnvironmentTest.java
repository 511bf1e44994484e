/*
 * Environment.detect accepts short or long names in any case and returns Development for an
 * unknown name such as staging, or for null.
 */
package us.belvara;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EnvironmentTest {
    @Test
    public void detectsByAnyNameIgnoringCaseElseDevelopment() {
        assertEquals(Environment.Production, Environment.detect("prod"));
        assertEquals(Environment.Production, Environment.detect("PRODUCTION"));
        assertEquals(Environment.Development, Environment.detect("staging"));
        assertEquals(Environment.Development, Environment.detect(null));
    }
}
