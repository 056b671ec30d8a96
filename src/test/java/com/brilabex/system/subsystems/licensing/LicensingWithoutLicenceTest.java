package com.brilabex.system.subsystems.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brilabex.system.ContextType;
import com.brilabex.system.configuration.PlatformSettings;
import com.brilabex.system.managers.SubsystemManager;
import com.brilabex.system.managers.ThingManager;
import com.brilabex.testsupport.TemporaryPlatform;
import com.brilabex.things.Thing;
import com.flexnet.licensing.client.ILicensing;
import com.flexnet.licensing.client.LicensingFactory;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

/**
 * Job 40: with the licensing client that holds and accepts no licence, the platform finds no
 * licence source, refuses what is offered in place of one, starts its licensing subsystem without
 * a licence and refuses to check out a licence for a new thing.
 */
public class LicensingWithoutLicenceTest {

	private File platformFolder;

	@Before
	public void emptyPlatformFolder() throws Exception {
		// Licence files left by an earlier run are removed so each test starts unlicensed. delete
		// quietly returns false for a file that is not there.
		platformFolder = TemporaryPlatform.platformFolder();
		for (String name : new String[] { "license.bin", "license_capability_response.bin", "licenseRequestFile.txt",
				"ignored_license_capability_response.bin" }) {
			new File(platformFolder, name).delete();
		}
	}

	private LicensingSubsystem.FlexTuple client() throws Exception {
		// The client works in the emptied platform folder, where it finds no licence.
		ILicensing licensing = LicensingFactory.getLicensing(IdentityClient.IDENTITY_DATA, platformFolder.getPath(), LicenseID.getGuid());
		return new LicensingSubsystem.FlexTuple(licensing.getLicenseManager(), licensing.getAdministration());
	}

	@Test
	public void noLicenceSourceAndARefusedCapabilityResponse() throws Exception {
		LicensingSubsystem.FlexTuple client = client();
		LicensingStateMachine stateMachine = new LicensingStateMachine(
				PlatformSettings.getInstance().getLicensingConnectionSettings(), 30);
		stateMachine.intializeState(client);
		assertFalse(stateMachine.getLicenseInstalled());
		// no installation date yet: the grace period is not over, a request file is left instead
		assertEquals(LicensingStateMachine.LicenseState.UNINITIALIZED, stateMachine.getLicenseState());
		// the state machine writes it to BRILABEX_PLATFORM_SETTINGS when that is set
		String settingsFolder = System.getenv("BRILABEX_PLATFORM_SETTINGS");
		// Without that variable the file is expected in the platform folder.
		assertTrue(new File(settingsFolder != null ? new File(settingsFolder) : platformFolder, "licenseRequestFile.txt").isFile());

		// a capability response the client cannot validate is set aside, not used
		File response = new File(platformFolder, "license_capability_response.bin");
		// Three bytes, which the client cannot validate as a capability response.
		Files.write(response.toPath(), new byte[] { 1, 2, 3 });
		assertFalse(new LicenseFetcher(stateMachine.getLicensingConnectionSettings(), platformFolder.getPath())
				.validateCapabilityResponse(client, response));
		// A refused response is renamed aside, so it is not offered again.
		assertFalse(response.exists());
		assertTrue(new File(platformFolder, "ignored_license_capability_response.bin").isFile());
	}

	@Test
	public void subsystemRunsUnlicensedAndRefusesCheckOut() throws Exception {
		LicensingSubsystem licensing = new LicensingSubsystem();
		licensing.setName("LicensingSubsystem");
		// The subsystem is registered by name for the checkout below. The finally block
		// unregisters it so later tests do not see it.
		SubsystemManager.getInstance().getEntityCollection().put(licensing.getName(), licensing);
		try {
			licensing.startSubsystem(ContextType.NONE);
			assertFalse(licensing.isLicenseInstalled());
			// Without a licence there is no licence model type.
			assertNull(licensing.GetCurrentLicenseModelType());
			assertFalse(licensing.isFeatureLicensed(LicenseManagerConstants.TWX_THINGS));

			// creating a thing checks out a licence, which is refused
			Thing pump = new Thing();
			pump.setName("LicensedPump");
			try {
				ThingManager.getInstance().checkOutLicense(pump);
				fail("a thing was licensed without a licence");
			} catch (LicensingException expected) {
				// The refusal is recognised by its exact message, which must equal
				// NoLicenseManager.NO_LICENSE_EXCEPTION.
				assertEquals(NoLicenseManager.NO_LICENSE_EXCEPTION, expected.getMessage());
			}
		} finally {
			SubsystemManager.getInstance().getEntityCollection().remove(licensing.getName());
		}
	}
}
