/*
 * Holds a search request as an ordered list of instructions taken from a builder, and lets callers
 * list, filter, look up, add, replace and remove them. The builder constructor puts the
 * perspective instruction first and a result-definition instruction second. It then appends name
 * mask, tags, filter, sort, limit and offset instructions, but only for settings the builder
 * holds; an empty name mask or empty tag collection is dropped. Lookups by class match the exact
 * runtime class, so add and remove treat each concrete instruction class as one slot.
 */
package com.brilabex.persistence.search2;

import com.brilabex.common.utils.StringUtilities;
import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.persistence.search2.instruction.FilterInstruction;
import com.brilabex.persistence.search2.instruction.Instruction;
import com.brilabex.persistence.search2.instruction.LimitInstruction;
import com.brilabex.persistence.search2.instruction.NameMaskInstruction;
import com.brilabex.persistence.search2.instruction.OffsetInstruction;
import com.brilabex.persistence.search2.instruction.PerspectiveInstruction;
import com.brilabex.persistence.search2.instruction.ResultDefinitionInstruction;
import com.brilabex.persistence.search2.instruction.SortInstruction;
import com.brilabex.persistence.search2.instruction.SupportState;
import com.brilabex.persistence.search2.instruction.TagsInstruction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

abstract class AbstractSearchRequest implements ISearchRequest {
  /**
   * Mutable list shared by every method here; its order is insertion order, and a replaced
   * instruction moves to the end.
   */
  protected final List<Instruction> instructions;

  protected AbstractSearchRequest() {
    this.instructions = new ArrayList<>();
  }

  /**
   * Reads the builder's getters once, so later changes to the builder do not reach this request.
   */
  protected <T extends AbstractSearchRequestBuilder<?, ?>> AbstractSearchRequest(final T builder) {
    this();

    this.instructions.add(builder.getPerspectiveInstruction());
    // The result definition is wrapped with an empty hint list, since the builder holds no hints
    // for it.
    this.instructions.add(new ResultDefinitionInstruction(builder.getResultDefinition(),
                                                          Collections.emptyList()));

    builder.getNameMaskOptional().ifPresent(nameMaskTuple -> {
      // A present name mask is still skipped when it fails isNonEmpty, so an empty mask adds no
      // instruction.
      if (StringUtilities.isNonEmpty(nameMaskTuple._1)) {
        this.instructions.add(new NameMaskInstruction(nameMaskTuple._1, nameMaskTuple._2));
      }
    });
    builder.getTagsOptional().ifPresent(tagsTuple -> {
      if (!tagsTuple._1.isEmpty()) {
        this.instructions.add(new TagsInstruction(tagsTuple._1, tagsTuple._2));
      }
    });
    // Filter, sort, limit and offset are added whenever present, with no content check, so a limit
    // of 0 still becomes a LimitInstruction.
    builder.getFilterOptional()
           .ifPresent(filterTuple -> this.instructions.add(new FilterInstruction(filterTuple._1, filterTuple._2)));
    builder.getSortOptional()
           .ifPresent(sortTuple -> this.instructions.add(new SortInstruction(sortTuple._1, sortTuple._2)));
    builder.getLimitOptional()
           .ifPresent(limitTuple -> this.instructions.add(new LimitInstruction(limitTuple._1, limitTuple._2)));
    builder.getOffsetOptional()
           .ifPresent(offsetTuple -> this.instructions.add(new OffsetInstruction(offsetTuple._1, offsetTuple._2)));
  }

  @Override
  public List<Instruction> getInstructions() {
    // Read-only view over the live list, so later adds and removes show through it.
    return Collections.unmodifiableList(this.instructions);
  }

  @Override
  public List<Instruction> getInstructions(final SupportState supportState) {
    ArgumentValidator.validateNotNull(supportState, "Argument [supportState] can not be null.");
    // Builds a new list holding only the instructions whose support state equals the argument, in
    // their stored order.
    return this.instructions.stream()
                            .filter(instruction -> supportState.equals(instruction.getSupportState()))
                            .collect(Collectors.toList());
  }

  @SuppressWarnings("unchecked") // The cast is safe.
  @Override
  public <T extends Instruction> Optional<T> getInstruction(final Class<T> clazz) {
    // Compares classes with ==, so a subclass instance does not match its superclass; the cast
    // holds because the matched instance's class is clazz.
    return (Optional<T>) this.instructions.stream()
                                          .filter(instruction -> clazz == instruction.getClass())
                                          .findFirst();
  }

  @Override
  public PerspectiveInstruction getPerspectiveInstruction() {
    // Uses isInstance, so unlike getInstruction it also matches subclasses such as
    // PropertyVTQCountPerspectiveInstruction; get throws NoSuchElementException when the list
    // holds no perspective instruction.
    return (PerspectiveInstruction) this.instructions.stream()
                                                     .filter(PerspectiveInstruction.class::isInstance)
                                                     .findFirst()
                                                     .get();
  }

  @Override
  public <T extends Instruction> boolean addInstruction(final T instruction,
                                                        final boolean replace) {
    // Example: the list holds a LimitInstruction; with replace false this returns false and
    // changes nothing, with replace true the old one is removed and the new one appended at the
    // end, returning true.
    final Optional<?> instructionOptional = this.getInstruction(instruction.getClass());
    boolean instructionAbsent = instructionOptional.isEmpty();
    if (!instructionAbsent && replace) {
      instructionAbsent = this.instructions.remove(instructionOptional.get());
    }

    return instructionAbsent
        ? this.instructions.add(instruction)
        : false;
  }

  @Override
  public <T extends Instruction> boolean removeInstruction(final Class<T> clazz) {
    final Optional<T> instructionOptional = this.getInstruction(clazz);
    // Returns false when no instruction of exactly this class is held.
    return instructionOptional.isPresent()
        ? this.instructions.remove(instructionOptional.get())
        : false;
  }
}
