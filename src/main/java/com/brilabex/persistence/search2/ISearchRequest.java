/*
 * Declares the operations of a search request held as a list of instructions: listing all of them
 * or those of one support state, looking one up by class, adding with optional replacement,
 * removing by class, and reading the perspective instruction.
 */
package com.brilabex.persistence.search2;

import com.brilabex.persistence.search2.instruction.Instruction;
import com.brilabex.persistence.search2.instruction.PerspectiveInstruction;
import com.brilabex.persistence.search2.instruction.SupportState;

import java.util.List;
import java.util.Optional;

public interface ISearchRequest {
  List<Instruction> getInstructions();

  List<Instruction> getInstructions(SupportState supportState);

  <T extends Instruction> Optional<T> getInstruction(Class<T> clazz);

  <T extends Instruction> boolean addInstruction(T instruction,
                                                 boolean replace);

  <T extends Instruction> boolean removeInstruction(Class<T> clazz);

  PerspectiveInstruction getPerspectiveInstruction();
}
