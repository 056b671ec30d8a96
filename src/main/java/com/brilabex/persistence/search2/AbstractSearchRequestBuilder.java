/*
 * Collects the settings for a search request: a required perspective instruction and result
 * definition, plus optional name mask, tags, filter, sort, limit and offset. Each fluent setter
 * wraps its value with an empty hint list, or clears the setting when given null, and returns the
 * builder as the concrete subclass T2 so chained calls keep subclass methods.
 * AbstractSearchRequest's constructor reads the getters to turn the present settings into
 * instructions, and subclasses implement build to produce the request type T1.
 */
package com.brilabex.persistence.search2;

import com.brilabex.cache.values.Tuple2;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.persistence.search2.hint.IHint;
import com.brilabex.persistence.search2.instruction.PerspectiveInstruction;
import com.brilabex.types.TagCollection;
import com.brilabex.types.data.filters.IFilter;
import com.brilabex.types.data.sorters.ISort;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * T2 is the self type; the unchecked casts in the setters hold only when a subclass names itself
 * as T2, as PropertyVTQCountSearchRequest.Builder does.
 */
abstract class AbstractSearchRequestBuilder<T1 extends ISearchRequest, T2 extends AbstractSearchRequestBuilder<T1, ?>> {
  private final PerspectiveInstruction   perspectiveInstruction;
  private final DataShapeDefinition      resultDefinition;

  /**
   * Each setting starts empty; calling its setter again overwrites it, and the hint lists these
   * setters store are always empty.
   */
  private Optional<Tuple2<String, List<IHint>>> nameMaskOptional   = Optional.empty();
  private Optional<Tuple2<TagCollection, List<IHint>>> tagsOptional        = Optional.empty();
  private Optional<Tuple2<IFilter, List<IHint>>> filterOptional      = Optional.empty();
  private Optional<Tuple2<ISort, List<IHint>>> sortOptional        = Optional.empty();
  private Optional<Tuple2<Integer, List<IHint>>> limitOptional       = Optional.empty();
  private Optional<Tuple2<Integer, List<IHint>>> offsetOptional      = Optional.empty();

  protected AbstractSearchRequestBuilder(final PerspectiveInstruction perspectiveInstruction,
                                         final DataShapeDefinition resultDefinition) {
    // Both are checked here so the request constructor can read them without null checks.
    ArgumentValidator.validateNotNull(perspectiveInstruction,
                                      "Argument [perspectiveInsrtuction] can not be null.");
    ArgumentValidator.validateNotNull(resultDefinition,
                                      "Argument [resultDefinition] can not be null.");

    this.perspectiveInstruction = perspectiveInstruction;
    this.resultDefinition = resultDefinition;
  }

  @SuppressWarnings("unchecked") // The cast is safe.
  public T2 nameMask(final String nameMask) {
    // Example: nameMask("a*") followed by nameMask(null) leaves no name mask, because ofNullable
    // turns null into an empty Optional.
    this.nameMaskOptional = Optional.ofNullable(nameMask).map(v -> new Tuple2<>(v, Collections.emptyList()));
    return (T2) this;
  }

  @SuppressWarnings("unchecked") // The cast is safe.
  public T2 tags(final TagCollection tags) {
    this.tagsOptional = Optional.ofNullable(tags).map(v -> new Tuple2<>(v, Collections.emptyList()));
    return (T2) this;
  }

  @SuppressWarnings("unchecked") // The cast is safe.
  public T2 filter(final IFilter filter) {
    this.filterOptional = Optional.ofNullable(filter).map(v -> new Tuple2<>(v, Collections.emptyList()));
    return (T2) this;
  }

  @SuppressWarnings("unchecked") // The cast is safe.
  public T2 sort(final ISort sort) {
    this.sortOptional = Optional.ofNullable(sort).map(v -> new Tuple2<>(v, Collections.emptyList()));
    return (T2) this;
  }

  @SuppressWarnings("unchecked") // The cast is safe.
  public T2 limit(final Integer limit) {
    // No range check is done, so negative or zero limits and offsets pass through to the request
    // unchanged.
    this.limitOptional = Optional.ofNullable(limit).map(v -> new Tuple2<>(v, Collections.emptyList()));
    return (T2) this;
  }

  @SuppressWarnings("unchecked") // The cast is safe.
  public T2 offset(final Integer offset) {
    this.offsetOptional = Optional.ofNullable(offset).map(v -> new Tuple2<>(v, Collections.emptyList()));
    return (T2) this;
  }

  public PerspectiveInstruction getPerspectiveInstruction() {
    return this.perspectiveInstruction;
  }

  public DataShapeDefinition getResultDefinition() {
    return this.resultDefinition;
  }

  public Optional<Tuple2<String, List<IHint>>> getNameMaskOptional() {
    return this.nameMaskOptional;
  }

  public Optional<Tuple2<TagCollection, List<IHint>>> getTagsOptional() {
    return this.tagsOptional;
  }

  public Optional<Tuple2<IFilter, List<IHint>>> getFilterOptional() {
    return this.filterOptional;
  }

  public Optional<Tuple2<ISort, List<IHint>>> getSortOptional() {
    return this.sortOptional;
  }

  public Optional<Tuple2<Integer, List<IHint>>> getLimitOptional() {
    return this.limitOptional;
  }

  public Optional<Tuple2<Integer, List<IHint>>> getOffsetOptional() {
    return this.offsetOptional;
  }

  /**
   * Subclasses construct their request type, passing this builder to AbstractSearchRequest's
   * constructor.
   */
  public abstract T1 build();
}
