package com.brilabex.security.utils.sanitizer.html;

import com.google.common.base.Predicate;

import java.util.List;
import java.util.ListIterator;
import java.util.regex.Pattern;

import org.owasp.html.ElementPolicy;
import org.owasp.html.HtmlPolicyBuilder;
import org.owasp.html.PolicyFactory;

/**
 * Produces a {@code PolicyFactory} using HTML elements and attributes controlled by a whitelist.
 * The supplied {@code PolicyFactory} is a function of all HTML element tags and attributes explicitly named herein,
 * as well as assumptions about their relationships (or semantics) that may be programmatically determined.
 *
 * @see <a href= 'https://github.com/OWASP/java-html-sanitizer'>OWASP HTML Sanitizer</a>
 */
final class PolicyFactoryBuilder {

	/**
	 * Provides HTML element tags.
	 */
	private static final class Element {

		public static final String A = "a";
		public static final String B = "b";
		public static final String BLOCKQUOTE = "blockquote";
		public static final String BR = "br";
		public static final String DEL = "del";
		public static final String DIV = "div";
		public static final String EM = "em";
		public static final String FIGURE = "figure";
		public static final String H1 = "h1";
		public static final String H2 = "h2";
		public static final String H3 = "h3";
		public static final String H4 = "h4";
		public static final String H5 = "h5";
		public static final String H6 = "h6";
		public static final String HR = "hr";
		public static final String I = "i";
		public static final String IFRAME = "iframe";
		public static final String IMG = "img";
		public static final String LI = "li";
		public static final String OL = "ol";
		public static final String P = "p";
		public static final String PRE = "pre";
		public static final String SPAN = "span";
		public static final String STRONG = "strong";
		public static final String TABLE = "table";
		public static final String TBODY = "tbody";
		public static final String TD = "td";
		public static final String TFOOT = "tfoot";
		public static final String TH = "th";
		public static final String THEAD = "thead";
		public static final String TR = "tr";
		public static final String UL = "ul";
	};

	/**
	 * Provides HTML element attribute keys.
	 */
	private static final class Attribute {

		public static final String ALT = "alt";
		public static final String CLASS = "class";
		public static final String FRAMEBORDER = "frameborder";
		public static final String HREF = "href";
		public static final String HEIGHT = "height";
		public static final String SANDBOX = "sandbox";
		public static final String SRC = "src";
		public static final String STYLE = "style";
		public static final String TARGET = "target";
		public static final String TITLE = "title";
		public static final String WIDTH = "width";
	};

	/**
	 * Provides regular expression pattern support for element attribute values.
	 */
	private static final class Regex {

		/**
		 * matches() requires the whole value to match one of the two patterns. A URL with extra
		 * characters before or after a valid part is rejected.
		 */
		private static final Predicate<String> toPredicate(final Pattern p1, final Pattern p2) {

			return new Predicate<String>() {

				@Override
				public final boolean apply(String element) {

					return p1.matcher(element).matches() || p2.matcher(element).matches();
				}
			};
		};

		/**
		 * Unsigned digits only, so "100" passes while "-1" and "100px" are dropped.
		 */
		public static final Pattern INTEGER = Pattern.compile("[0-9]+");
		/**
		 * The character class has no ':' so no value with a scheme can match here. Only paths,
		 * query strings and "#fragment" forms pass.
		 */
		public static final Pattern URL_ONSITE = Pattern
				.compile("(?:[\\p{L}\\p{N}\\\\\\.\\#@\\$%\\+&;\\-_~,\\?=\\/!]+|\\#(\\w)+)");
		public static final Pattern URL_OFFSITE = Pattern.compile(
				"(?:(?:ht|f)tps?:\\/\\/|mailto:)[\\p{L}\\p{N}][\\p{L}\\p{N}\\p{Zs}\\.\\#@\\$%\\+&;:\\-_~,\\?=\\/!\\(\\)]+");
		public static final Predicate<String> URL_ONSITE_OR_OFFSITE = toPredicate(URL_ONSITE, URL_OFFSITE);

		/**
		 * One or more whitespace-separated class names, each may start with '-'. "btn -wide"
		 * passes, "1col" does not.
		 */
		public static final Pattern CLASS = Pattern
				.compile("^\\s*-?[_a-zA-Z][_\\-a-zA-Z0-9]*(\\s+-?[_a-zA-Z][_\\-a-zA-Z0-9]*)*\\s*$");
		public static final Pattern FRAMEBORDER = Pattern.compile("^0|1$");
		public static final Pattern HEIGHT = INTEGER;
		public static final Predicate<String> HREF = URL_ONSITE_OR_OFFSITE;
		public static final Predicate<String> SRC = URL_ONSITE_OR_OFFSITE;
		public static final Pattern STYLE = Pattern.compile("([a-zA-Z0-9-]+.*: *[a-zA-Z0-9-_#()/\\.,'\"`]+ *;? *)+");
		public static final Pattern TARGET = Pattern.compile("^_blank|_self$");
		/**
		 * The '*' lets an empty title through.
		 */
		public static final Pattern TITLE = Pattern.compile("[\\p{L}\\p{N}\\s\\-_',:\\[\\]!\\.\\/\\\\\\(\\)&]*");
		public static final Pattern WIDTH = INTEGER;
	};

	/**
	 * Provides URL protocols as used by element attribute values.
	 */
	private static final class UrlProtocol {

		public static final String HTTPS = "https";
	};

	/**
	 * For cross site scripting prevention the “sandbox” attribute is allowed for iframes
	 * with the attribute value already defined and cannot be overridden by input HTML.
	 */
	private static final ElementPolicy OWASP_IFRAME_SANDBOX_ELEMENT_POLICY = new ElementPolicy() {

		@Override
		public final String apply(final String elementName, final List<String> attrs) {

			// Sandbox value enforced on every iframe.
			final String SANDBOX_ATTRIBUTE_VALUE = "allow-scripts allow-presentation";

			// This policy is only valid on iframe. Registering it on any other element makes
			// sanitizing throw.
			if (!Element.IFRAME.equals(elementName)) {
				throw new UnsupportedOperationException(
						"It is invalid to specify the IFrame-Sandbox-Element-Policy on an HTML element that is not an <iframe>.");
			}

			boolean foundMatch = false;

			// Attributes are stored as alternating name/value entries.
			for (ListIterator<String> iterator = attrs.listIterator(); iterator.hasNext();) {

				// Replace any existing sandbox value with the one we trust.
				final String attributeName = iterator.next();
				// The second next() steps onto the value. iterator.set then replaces that value,
				// because set acts on the element last returned. The loop assumes the list holds
				// name/value pairs.
				iterator.next();

				if (Attribute.SANDBOX.equals(attributeName)) {
					iterator.set(SANDBOX_ATTRIBUTE_VALUE);
					foundMatch = true;
					// Only the first sandbox entry is rewritten.
					break;
				}
			}

			if (!foundMatch) {
				// Add the sandbox attribute with the value we trust.
				attrs.add(Attribute.SANDBOX);
				// Added as a name/value pair, so the list keeps its alternating layout.
				attrs.add(SANDBOX_ATTRIBUTE_VALUE);
			}

			// Returning the name keeps the element. In the OWASP sanitizer a null return would
			// remove it.
			return elementName;
		}
	};

	/**
	 * Returns a policy factory suitable for various blog posts.
	 */
	static final PolicyFactory buildOwaspPolicyFactoryForBlogs() {

		// Blogs and wikis share the forum policy, so changing it changes all three.
		return buildDefaultOwaspPolicyFactory();
	}

	/**
	 * Returns a policy factory suitable for various wikis.
	 */
	static final PolicyFactory buildOwaspPolicyFactoryForWikis() {

		return buildDefaultOwaspPolicyFactory();
	}

	/**
	 * Returns a default policy factory suitable for various forums.
	 */
	static final PolicyFactory buildDefaultOwaspPolicyFactory() {

		final HtmlPolicyBuilder owaspHtmlPolicyBuilder = new HtmlPolicyBuilder();

		// Elements not listed here are removed by the sanitizer.
		owaspHtmlPolicyBuilder.allowElements(
				Element.A, Element.B, Element.BLOCKQUOTE, Element.BR, Element.DEL, Element.DIV, Element.EM,
				Element.FIGURE, Element.H1, Element.H2, Element.H3, Element.H4, Element.H5, Element.H6, Element.HR,
				Element.I, Element.IFRAME, Element.IMG, Element.LI, Element.OL, Element.P, Element.PRE, Element.SPAN,
				Element.STRONG, Element.TABLE, Element.TBODY, Element.TD, Element.TFOOT, Element.TH, Element.THEAD,
				Element.TR, Element.UL);

		// globally applies the rule on every allowed element.
		owaspHtmlPolicyBuilder.allowAttributes(Attribute.CLASS).matching(Regex.CLASS).globally();
		owaspHtmlPolicyBuilder.allowAttributes(Attribute.STYLE).matching(Regex.STYLE).globally();
		owaspHtmlPolicyBuilder.allowAttributes(Attribute.TITLE).matching(Regex.TITLE).globally();

		// No pattern is given, so any alt value is kept on img.
		owaspHtmlPolicyBuilder.allowAttributes(Attribute.ALT).onElements(Element.IMG);
		owaspHtmlPolicyBuilder.allowAttributes(Attribute.FRAMEBORDER).matching(Regex.FRAMEBORDER)
				.onElements(Element.IFRAME);
		owaspHtmlPolicyBuilder.allowAttributes(Attribute.HREF).matching(Regex.HREF).onElements(Element.A);
		owaspHtmlPolicyBuilder.allowAttributes(Attribute.HEIGHT).matching(Regex.HEIGHT)
				.onElements(Element.IFRAME, Element.IMG);

		// Any sandbox value in the input is overwritten by the element policy. Allowing the
		// attribute only keeps the enforced value in the output.
		owaspHtmlPolicyBuilder.allowElements(OWASP_IFRAME_SANDBOX_ELEMENT_POLICY, Element.IFRAME)
				.allowAttributes(Attribute.SANDBOX).onElements(Element.IFRAME);
		owaspHtmlPolicyBuilder.allowAttributes(Attribute.SRC).matching(Regex.SRC).onElements(Element.IFRAME,
				Element.IMG);
		owaspHtmlPolicyBuilder.allowAttributes(Attribute.TARGET).matching(Regex.TARGET).onElements(Element.A);
		owaspHtmlPolicyBuilder.allowAttributes(Attribute.WIDTH).matching(Regex.WIDTH).onElements(Element.IFRAME,
				Element.IMG);

		// Only https URLs survive in href and src. http, ftp and mailto values that pass
		// URL_OFFSITE are still dropped, while relative URLs are kept.
		owaspHtmlPolicyBuilder.allowUrlProtocols(UrlProtocol.HTTPS);

		return owaspHtmlPolicyBuilder.toFactory();
	}
}
