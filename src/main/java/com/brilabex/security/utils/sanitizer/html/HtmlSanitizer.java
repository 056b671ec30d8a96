package com.brilabex.security.utils.sanitizer.html;

import com.brilabex.common.validation.ArgumentValidator;
import com.brilabex.logging.LogUtilities;

import java.util.Arrays;
import java.util.UUID;

import org.owasp.html.Handler;
import org.owasp.html.HtmlChangeListener;
import org.owasp.html.HtmlStreamRenderer;
import org.owasp.html.PolicyFactory;
import org.slf4j.Logger;

/**
 * This class provides HTML sanitization functionality.
 */
public final class HtmlSanitizer {

	/**
	 * Pre-defined sanitization policies to apply to HTML.
	 */
	public enum Policy {

		/** Sanitize input using a policy factory suitable for various forums --should- be a good default. */
		DEFAULT(PolicyFactoryBuilder.buildDefaultOwaspPolicyFactory()),

		/** Sanitize input using a policy factory suitable for various blog posts. */
		BLOG(PolicyFactoryBuilder.buildOwaspPolicyFactoryForBlogs()),

		/** Sanitize input using a policy factory suitable for various wikis. */
		WIKI(PolicyFactoryBuilder.buildOwaspPolicyFactoryForWikis()),

		/** Do not sanitize input at all. */
		NONE();

		// -- Policy Implementations

		private final PolicyFactory owaspPolicyFactory;

		/**
		 * Used only by NONE. Sanitize checks for NONE before reading the factory, so this null is
		 * never dereferenced.
		 */
		private Policy() {
			this.owaspPolicyFactory = null;
		}

		private Policy(final PolicyFactory owaspPolicyFactory) {
			// Every constant except NONE must supply a factory. A null factory fails enum
			// initialization, so the class cannot load.
			ArgumentValidator.validateNotNull(owaspPolicyFactory,
					"Argument [owaspPolicyFactory] can not be null.");
			this.owaspPolicyFactory = owaspPolicyFactory;
		}
	};

	/**
	 * The listener interface for HTML sanitization events.
	 *
	 * @param <T>
	 *            The type of context object.
	 */
	public interface IListener<T> {

		/**
		 * Called when one or more attributes are discarded.
		 *
		 * @param sanitizationId
		 *            A GUID identifying the sanitization operation.
		 * @param policy
		 *            The sanitization policy requested.
		 * @param html
		 *            The HTML originally received for sanitization.
		 * @param context
		 *            The context object (may be null).
		 * @param elementName
		 *            The element whose attributes are becoming discarded.
		 * @param attributeNames
		 *            The attributes being discarded.
		 */
		void discardedAttributes(String sanitizationId, Policy policy, String html, T context, String elementName,
				String... attributeNames);

		/**
		 * Called when an entire tag is discarded.
		 *
		 * @param sanitizationId
		 *            A GUID identifying the sanitization operation.
		 * @param policy
		 *            The sanitization policy requested.
		 * @param html
		 *            The HTML originally received for sanitization.
		 * @param context
		 *            The context object (may be null).
		 * @param tagName
		 *            The tag being discarded.
		 */
		void discardedTag(String sanitizationId, Policy policy, String html, T context, String tagName);
	};

	/**
	 * The result of an HTML sanitization operation.
	 *
	 * @param <T>
	 *            The type of the injected context argument.
	 */
	public static final class Result<T> {

		private final String sanitizationId;
		private final T context;
		private final String originalHtml;
		private final String sanitizedHtml;
		private final Policy policy;

		/**
		 * sanitizationId, context and originalHtml may be null; only sanitizedHtml and policy are
		 * checked.
		 */
		Result(final String sanitizationId, final Policy policy, final T context, final String originalHtml,
				final String sanitizedHtml) {

			ArgumentValidator.validateNotNull(sanitizedHtml, "Argument [sanitizedHtml] can not be null.");
			ArgumentValidator.validateNotNull(policy, "Argument [policy] can not be null.");

			this.sanitizationId = sanitizationId;
			this.policy = policy;
			this.context = context;
			this.originalHtml = originalHtml;
			this.sanitizedHtml = sanitizedHtml;
		}

		/**
		 * Gets a string representation of the object.
		 *
		 * @return A string representation of the object.
		 */
		@Override
		public final String toString() {

			// Only the ID is printed, so logging a Result does not write the original or sanitized
			// HTML.
			return getClass().getName() + "[" + this.sanitizationId + "]";
		}

		/**
		 * The GUID identifying the sanitization operation.
		 *
		 * @return A string representing the GUID value for this operation.
		 */
		public final String getSanitizationId() {

			return this.sanitizationId;
		}

		/**
		 * The sanitization policy that was applied.
		 *
		 * @return The sanitization policy that was applied.
		 */
		public final Policy getPolicy() {

			return this.policy;
		}

		/**
		 * The optional context that was injected into the sanitization operation.
		 *
		 * @return The context that was injected into the sanitization operation.
		 */
		public final T getContext() {

			return this.context;
		}

		/**
		 * The HTML to sanitize.
		 *
		 * @return The HTML to sanitize.
		 */
		public final String getOriginalHtml() {

			return this.originalHtml;
		}

		/**
		 * The sanitized HTML.
		 *
		 * @return The sanitized HTML.
		 */
		public final String getSanitizedHtml() {

			return this.sanitizedHtml;
		}
	};

	/**
	 * Discarded tags and attributes are traced to this security logger, tagged with the
	 * sanitization ID.
	 */
	private static final Logger log = LogUtilities.getInstance().getSecurityLogger(HtmlSanitizer.class);

	// Owasp handler for bad html: both listener and handler are executed. Handler is dealing with bad html, listener is
	// notifying about discarded tags
	private static final Handler<String> owaspBadHtmlHandler = new Handler<String>() {

		// Throwing aborts the whole sanitize call. The caller gets an IllegalArgumentException and
		// no Result, so partially sanitized output is never returned.
		public final void handle(final String owaspErrorMessage) {

			// Assume the intended tag has been discarded.

			// Though we could continue the sanitization process, we should remain fail-secure and exit upon error.
			throw new IllegalArgumentException("HTML string could not be parsed: " + owaspErrorMessage);
		}
	};

	/**
	 * Sanitizes the input HTML using the specified policy with no listener and no context.
	 * @param html The HTML to sanitize.
	 * @param policy The sanitization policy to apply.
	 * @return The result of the sanitization operation, including the updated HTML.
	 */
	public static final Result<Void> sanitize(final String html, final Policy policy) {

		// With no listener, discard events reach only the trace log.
		return HtmlSanitizer.sanitize(html, policy, null, null);
	}

	/**
	 * Sanitizes the input HTML using the specified policy.
	 *
	 * @param <T>
	 *            The type of the injected context argument.
	 *
	 * @param html
	 *            The HTML to sanitize.
	 * @param policy
	 *            The sanitization policy to apply.
	 * @param listener
	 *            A listener responsible for receiving sanitization events.
	 * @param context
	 *            A context object (may be null).
	 *
	 * @return The result of the sanitization operation, including the updated HTML.
	 */
	public static final <T> Result<T> sanitize(final String html, final Policy policy, final IListener<T> listener,
			final T context) {

		// A null html is accepted and reaches the chosen branch; only the policy is required.
		ArgumentValidator.validateNotNull(policy, "Argument [policy] can not be null.");

		// Assign a GUID to this request to associate all injected events.
		final String sanitizationId = UUID.randomUUID().toString();

		String sanitizedHtml;

		// If using a sanitization policy, sanitize the input.
		if (Policy.NONE != policy) {

			// Sanitize the input HTML
			final StringBuilder stringBuilder = new StringBuilder();

			// Adapts OWASP events to IListener, adding this call's sanitization ID, the policy and
			// the original HTML. The trace log is written even when no listener was given.
			final HtmlChangeListener<T> owaspListener = new HtmlChangeListener<T>() {

				@Override
				public final void discardedTag(final T context, final String tagName) {
					if (log.isTraceEnabled()) {
						log.trace("Sanitization ID [{}]; Discarding Tag [{}]: ", sanitizationId, tagName);
					}

					if (null != listener) {
						listener.discardedTag(sanitizationId, policy, html, context, tagName);
					}
				}

				@Override
				public final void discardedAttributes(final T context, final String tagName,
						final String... attributeNames) {

					// The guard skips building the Arrays.toString text when trace logging is off.
					if (log.isTraceEnabled()) {
						log.trace("Sanitization ID [{}]; Discarding Attributes on Tag [{}]: {}", sanitizationId, tagName,
								Arrays.toString(attributeNames));
					}

					if (null != listener) {
						listener.discardedAttributes(sanitizationId, policy, html, context, tagName, attributeNames);
					}
				}
			};

			// Output is appended to stringBuilder. Parse errors go to owaspBadHtmlHandler, which
			// throws.
			final HtmlStreamRenderer owaspRenderer = HtmlStreamRenderer.create(stringBuilder, owaspBadHtmlHandler);
			// Only NONE has a null factory, and this branch excludes NONE, so the field is never
			// null here. The context passed to apply is the one handed back in each listener
			// callback.
			final org.owasp.html.HtmlSanitizer.Policy owaspPolicy = policy.owaspPolicyFactory.apply(owaspRenderer,
					owaspListener, context);

			org.owasp.html.HtmlSanitizer.sanitize(html, owaspPolicy);

			sanitizedHtml = stringBuilder.toString();
		}

		// If no policy, treat the input HTML as best we can and just return it.
		else {
			// Result rejects a null sanitizedHtml, so null input becomes an empty string here,
			// while getOriginalHtml still returns null.
			sanitizedHtml = (null != html ? html : "");
		}

		return new Result<T>(sanitizationId, policy, context, html, sanitizedHtml);
	}

	/**
	 * Throwing also blocks instantiation by reflection.
	 */
	private HtmlSanitizer() {

		throw new UnsupportedOperationException("Default construction is disallowed");
	}
}
