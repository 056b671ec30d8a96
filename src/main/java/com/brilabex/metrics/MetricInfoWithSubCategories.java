/*
 * Metric info whose registered name puts one or more subcategory segments between the category and
 * the level, all joined with MetricRegistry.name.
 */
package com.brilabex.metrics;

import com.codahale.metrics.MetricRegistry;
import com.brilabex.common.validation.ArgumentValidator;

import java.util.Arrays;

public class MetricInfoWithSubCategories extends MetricInfo {
    private String[] subCategoryNames;

    public MetricInfoWithSubCategories(String metricPrefix, String metricCategoryName, String[] subCategoryNames,
                                       MetricLevel metricLevel, String nameInAnnotation, String description) {
        super(metricPrefix, metricCategoryName, metricLevel, nameInAnnotation, description);

        // Must run before the next statement, which reads element 0 of the array.
        ArgumentValidator.validateNotNullOrEmpty(subCategoryNames, "subCategories are absent for metric");
        this.subCategoryNames = subCategoryNames;

        // The first element plus the rest are joined with dots, so {"a","b"} gives "a.b"; the
        // array's length fixes how many segments appear.
        String subCategoriesName = MetricRegistry.name(subCategoryNames[0],
                Arrays.copyOfRange(subCategoryNames, 1, subCategoryNames.length));

        // For example, prefix p, category c, subcategories {"a","b"}, level l and name n give
        // "p.c.a.b.l.n".
        setRegisteredName(MetricRegistry.name(metricPrefix, metricCategoryName, subCategoriesName,
                metricLevel.get(), nameInAnnotation));
    }

    public String[] getSubCategoryNames() {
        return subCategoryNames;
    }

    /**
     * Replacing the array here leaves the registered name as computed in the constructor.
     */
    public void setSubCategoryName(String[] subCategoryNames) {
        this.subCategoryNames = subCategoryNames;
    }
}
