/*
 * Declares persistence for file transfer jobs and reservations. Each can be added, removed singly
 * or in bulk, and listed, and a reservation can also be fetched by its string id.
 */
package com.brilabex.persistence.provider;

import com.brilabex.system.subsystems.filetransfer.engine.TransferJob;
import com.brilabex.system.subsystems.filetransfer.engine.TransferReservation;

import java.util.List;
import java.util.Set;

public interface IFileTransferModelProvider {
	List<TransferJob> getFileTransferJobs();
	/**
	 * Bulk job removal takes no argument and, unlike every other method here, declares no checked
	 * exception.
	 */
	void removeFileTransferJobs();
	void removeFileTransferJob(TransferJob tjob) throws Exception;
	void addFileTransferJob(TransferJob tjob) throws Exception;
	
	void addFileTransferReservation(TransferReservation reservation) throws Exception;
	void removeFileTransferReservation(TransferReservation reservation) throws Exception;
	/**
	 * Reservations arrive as a Set, so duplicates by the reservation type's equals are already
	 * collapsed.
	 */
	void removeFileTransferReservations(Set<TransferReservation> reservations) throws Exception;
	TransferReservation getFileTransferReservationById(String id) throws Exception;
	List<TransferReservation> getFileTransferReservations() throws Exception;
}
