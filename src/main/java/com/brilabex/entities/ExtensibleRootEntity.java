/*
 * Holds four kinds of file-resource collections (jar, UI, web app and localization) for an entity
 * that also provides services. The collections can be set together, read from child XML elements
 * or created empty on demand, and they take part in difference comparisons. Each getter fills its
 * field with an empty collection the first time it finds null, so after that call the field stays
 * non-null unless a setter clears it. initializeResources and readFileResourceCollectionsFromXML
 * replace the fields through the private setters. getDifferences pairs each collection with the
 * same kind on another entity and compares their file-resource lists under a fixed name.
 */
package com.brilabex.entities;

import com.brilabex.common.utils.XMLUtilities;
import com.brilabex.diff.Difference;
import com.brilabex.diff.DifferenceCollection;
import com.brilabex.diff.IDiffableObject;
import com.brilabex.diff.NamedDifferenceObject;
import com.brilabex.extensibility.resources.JarResourceCollection;
import com.brilabex.extensibility.resources.LocalizationResourceCollection;
import com.brilabex.extensibility.resources.UIResourceCollection;
import com.brilabex.extensibility.resources.WebAppResourceCollection;
import com.brilabex.metadata.annotations.BrilabexExtensionApiClass;

import org.w3c.dom.Element;

@BrilabexExtensionApiClass(since = { 6, 6 }, canInstantiate = true)
public abstract class ExtensibleRootEntity extends ServiceProviderEntity {

	// Each of the four fields is null until it is set or until its getter creates an empty
	// collection; the lazy creation locks on the entity itself.
	private JarResourceCollection _jarResources;
	private UIResourceCollection _uiResources;
	private WebAppResourceCollection _webappResources;
	private LocalizationResourceCollection _localizationResources;

	protected ExtensibleRootEntity() {}

	// Replaces all four collections in a fixed order. Passing null for one leaves that field null,
	// so its getter creates a fresh empty collection on the next access rather than keeping any
	// earlier one.
	public void initializeResources(JarResourceCollection jars, UIResourceCollection uis, WebAppResourceCollection webapps, LocalizationResourceCollection locals) {
		setJarResources(jars);
		setUIResources(uis);
		setWebAppResources(webapps);
		setLocalizationResources(locals);
	}

	public JarResourceCollection getJarResources() {
		if (this._jarResources == null) {
			// Checks for null again under the lock on this entity, so two threads that both pass
			// the first check still create only one collection; the other three getters use the
			// same pattern.
			synchronized (this) {
				if (this._jarResources == null) {
					this._jarResources = new JarResourceCollection();
				}
			}
		}
		return this._jarResources;
	}

	// The setters are private and unsynchronized, so outside code changes resources only through
	// initializeResources or the XML reader.
	private void setJarResources(JarResourceCollection value) {
		this._jarResources = value;
	}

	public UIResourceCollection getUIResources() {
		if (this._uiResources == null) {
			synchronized (this) {
				if (this._uiResources == null) {
					this._uiResources = new UIResourceCollection();
				}
			}
		}
		return this._uiResources;
	}

	private void setUIResources(UIResourceCollection value) {
		this._uiResources = value;
	}

	// Unlike the other three getters, this one is protected, so web app resources are reachable
	// only from subclasses and this package.
	protected WebAppResourceCollection getWebAppResources() {
		if (this._webappResources == null) {
			synchronized (this) {
				if (this._webappResources == null) {
					this._webappResources = new WebAppResourceCollection();
				}
			}
		}
		return this._webappResources;
	}

	private void setWebAppResources(WebAppResourceCollection value) {
		this._webappResources = value;
	}

	public LocalizationResourceCollection getLocalizationResources() {
		if (this._localizationResources == null) {
			synchronized (this) {
				if (this._localizationResources == null) {
					this._localizationResources = new LocalizationResourceCollection();
				}
			}
		}
		return this._localizationResources;
	}

	private void setLocalizationResources(LocalizationResourceCollection value) {
		this._localizationResources = value;
	}

	// Returns true as soon as one collection has a non-empty file-resource list, and the ||
	// short-circuits the remaining tests. For example, with two jars the result is true after the
	// first test and the later getters are not called. Each getter that is reached creates its
	// collection if it is missing.
	public boolean hasFileResources() {
		boolean hasFileResources = false;
		if (getJarResources() != null && getJarResources().getFileResources().size() > 0 || getUIResources() != null && getUIResources().getFileResources().size() > 0
				|| getWebAppResources() != null && getWebAppResources().getFileResources().size() > 0
				|| getLocalizationResources() != null && getLocalizationResources().getFileResources().size() > 0) {
			hasFileResources = true;
		}
		return hasFileResources;
	}

	// Looks up each child element by its tag name and replaces the matching collection only when
	// that element exists, so a missing tag keeps the collection already held. An exception from
	// any fromXML call stops the read, and collections parsed before it stay replaced.
	protected void readFileResourceCollectionsFromXML(Element element) throws Exception {

		Element eJarResources = XMLUtilities.getChildElementByTagName(element, "JarResources");
		if (eJarResources != null) {
			JarResourceCollection jarResources = JarResourceCollection.fromXML(eJarResources);
			this.setJarResources(jarResources);
		}

		Element eUIResources = XMLUtilities.getChildElementByTagName(element, "UIResources");
		if (eUIResources != null) {
			UIResourceCollection uiResources = UIResourceCollection.fromXML(eUIResources);
			this.setUIResources(uiResources);
		}

		Element eWebAppResources = XMLUtilities.getChildElementByTagName(element, "WebAppResources");
		if (eWebAppResources != null) {
			WebAppResourceCollection uiResources = WebAppResourceCollection.fromXML(eWebAppResources);
			this.setWebAppResources(uiResources);
		}

		Element elocalizationResources = XMLUtilities.getChildElementByTagName(element, "LocalizationResources");
		if (elocalizationResources != null) {
			LocalizationResourceCollection localizationResources = LocalizationResourceCollection.fromXML(elocalizationResources);
			this.setLocalizationResources(localizationResources);
		}
	}

	// Adds resource checks to the parent's differences only when the other object is also an
	// ExtensibleRootEntity; any other type gets just the parent's result. Calling the getters here
	// fills any null collection on both entities.
	@Override
	public DifferenceCollection getDifferences(IDiffableObject other) {
		DifferenceCollection difference = super.getDifferences(other);

		if (other instanceof ExtensibleRootEntity) {
			ExtensibleRootEntity otherERE = (ExtensibleRootEntity) other;
			// When both sides hold a collection, their file-resource lists are passed to
			// checkCollectionDifference under the name JarResources. If only this side holds one,
			// the whole collection is recorded as REMOVE; if only the other side does, it is
			// recorded as ADD. The same three-way rule repeats below for UI, web app and
			// localization resources.
			if (this.getJarResources() != null) {
				if (otherERE.getJarResources() != null) {
					difference.checkCollectionDifference(this.getJarResources().getFileResources(), otherERE.getJarResources().getFileResources(), "JarResources", this);
				} else {
					difference.add(new Difference(Difference.DiffType.REMOVE, this.getClass().getSimpleName(), new NamedDifferenceObject("JarResources", this.getJarResources().getClass().getSimpleName(),
							this.getJarResources())));
				}
			} else {
				if (otherERE.getJarResources() != null) {
					difference.add(new Difference(Difference.DiffType.ADD, this.getClass().getSimpleName(), new NamedDifferenceObject("JarResources", otherERE.getJarResources().getClass()
							.getSimpleName(), otherERE.getJarResources())));
				}
			}

			if (this.getUIResources() != null) {
				if (otherERE.getUIResources() != null) {
					difference.checkCollectionDifference(this.getUIResources().getFileResources(), otherERE.getUIResources().getFileResources(), "UIResources", this);
				} else {
					difference.add(new Difference(Difference.DiffType.REMOVE, this.getClass().getSimpleName(), new NamedDifferenceObject("UIResources", this.getUIResources().getClass().getSimpleName(),
							this.getUIResources())));
				}
			} else {
				if (otherERE.getUIResources() != null) {
					difference.add(new Difference(Difference.DiffType.ADD, this.getClass().getSimpleName(), new NamedDifferenceObject("UIResources", otherERE.getUIResources().getClass()
							.getSimpleName(), otherERE.getUIResources())));
				}
			}

			if (this.getWebAppResources() != null) {
				if (otherERE.getWebAppResources() != null) {
					difference.checkCollectionDifference(this.getWebAppResources().getFileResources(), otherERE.getWebAppResources().getFileResources(), "WebAppResources", this);
				} else {
					difference.add(new Difference(Difference.DiffType.REMOVE, this.getClass().getSimpleName(), new NamedDifferenceObject("WebAppResources", this.getWebAppResources().getClass()
							.getSimpleName(), this.getWebAppResources())));
				}
			} else {
				if (otherERE.getWebAppResources() != null) {
					difference.add(new Difference(Difference.DiffType.ADD, this.getClass().getSimpleName(), new NamedDifferenceObject("WebAppResources", otherERE.getWebAppResources().getClass()
							.getSimpleName(), otherERE.getWebAppResources())));
				}
			}

			if (this.getLocalizationResources() != null) {
				if (otherERE.getLocalizationResources() != null) {
					difference.checkCollectionDifference(this.getLocalizationResources().getFileResources(), otherERE.getLocalizationResources().getFileResources(), "LocalizationResources", this);
				} else {
					difference.add(new Difference(Difference.DiffType.REMOVE, this.getClass().getSimpleName(), new NamedDifferenceObject("LocalizationResources", this.getLocalizationResources().getClass().getSimpleName(),
							this.getLocalizationResources())));
				}
			} else {
				if (otherERE.getLocalizationResources() != null) {
					difference.add(new Difference(Difference.DiffType.ADD, this.getClass().getSimpleName(), new NamedDifferenceObject("LocalizationResources", otherERE.getLocalizationResources().getClass()
							.getSimpleName(), otherERE.getLocalizationResources())));
				}
			}
		}

		return difference;
	}
}
