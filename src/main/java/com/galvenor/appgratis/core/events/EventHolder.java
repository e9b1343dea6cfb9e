package com.galvenor.appgratis.core.events;

import com.galvenor.appgratis.core.ListHelper;

import java.util.List;

/**
 * Gestionnaire d'événement.
 * Un événement est désigné par sa provenance et sa valeur.
 * La provenance est défini par: le domaine, la clef et le titre.
 * Cet objet ne garanti pas l'unicité des chaîne le composant. 
 */
public class EventHolder
{

	/**
	 * Escaped as a regex so that it stands for a literal dot.
	 */
	private static String SEPARATOR = "\\.";

	private String domain;
	private String key;
	private String title;
	private long value;

	/**
	 * Création d'un event.
	 * 
	 * @param description
	 *            chaîne du genre domain[.key[.title]].
	 * @exception NullPointerException
	 *                chaîne vide ou null passée en paramètre
	 */
	public EventHolder(String description)
	{
		// The value defaults to 0.
		this(description, 0);
	}

	/**
	 * Création d'un event.
	 * 
	 * @param description
	 *            chaîne du genre domain[.key[.title]].
	 * @param value
	 *            valeur de l'évènement
	 * @exception NullPointerException
	 *                chaîne vide ou null passée en paramètre
	 */
	public EventHolder(String description, long value)
	{

		if (description == null || description.length() == 0)
			throw new NullPointerException("EventHolder cannot be created without a string description.");

		List<String> segments = ListHelper.getListWithSeparator(description, SEPARATOR, 3);

		// Raised as a NullPointerException, like the other parse failures here.
		if (segments.isEmpty())
			throw new NullPointerException("EventHolder connot parse event string.");

		// élement de segmentation
		String _domain = segments.get(0);
		// Missing segments become empty strings, never null.
		String _key = "";
		String _title = "";
		// il existe une clef?
		if (segments.size() > 1)
		{
			_key = segments.get(1);
		}
		// il existe un titre?
		if (segments.size() > 2)
		{
			_title = segments.get(2);
		}

		// Parsed parts go through the same checks as the field constructor.
		this.setupValues(_domain, _key, _title, value);
	}

	/**
	 * Création d'un event.
	 * 
	 * @param domain
	 *            le domaine
	 * @param key
	 *            clef (optionnel)
	 * @param title
	 *            le titre (optionnel). La chaîne elle-même peut être vide.
	 * @param value
	 *            valeur de l'évènement
	 * @throws NullPointerException
	 *             domain vide ou null, ou titre non vide avec une clef vide
	 */
	public EventHolder(String domain, String key, String title, long value)
	{
		this.setupValues(domain, key, title, value);
	}

	private void setupValues(String domain, String key, String title, long value)
	{
		if (domain == null || domain.length() == 0)
			throw new NullPointerException("EventHolder cannot be created without at least domain name.");

		// chaîne nulle -> chaîne vide
		if (key == null)
		{
			// Null key and title become empty strings, so the getters never return null.
			key = "";
		}
		if (title == null)
		{
			title = "";
		}

		// titre avec key vide ??
		if (title.length() > 0 && key.length() == 0)
		{
			// A title requires a key, so getDescription never yields "domain..title" and isComplet
			// implies that a key is set.
			throw new NullPointerException("EventHolder cannot de created cause: title with empty key.");
		}

		this.domain = domain;
		this.key = key;
		this.title = title;
		this.value = value;
	}

	/**
	 * @return le domaine
	 */
	public String getDomain()
	{
		return domain;
	}

	/**
	 * @return clef. Vide si non défini
	 */
	public String getKey()
	{
		return key;
	}

	/**
	 * @return titre. Vide si non défini
	 */
	public String getTitle()
	{
		return title;
	}

	/**
	 * @return valeur de l'événement
	 */
	public long getValue()
	{
		return value;
	}

	/**
	 * @return La description jusqu'au dernier défini;
	 *         <UL>
	 *         <LI>domain(.key(.title))</LI>
	 *         </UL>
	 */
	public String getDescription()
	{
		// Examples: "app" alone, "app.open" with a key, and "app.open.home" with a key and a
		// title.
		if (key.equals(""))
		{
			return domain;
		} else if (title.equals(""))
		{
			return domain + "." + key;
		} else
		{
			return domain + "." + key + "." + title;
		}
	}

	/**
	 * Non nulls.
	 * 
	 * @return <strong>true</strong> si tous les éléments sont définis.
	 */
	public boolean isComplet()
	{
		// True only with a title, which setupValues allows only alongside a key.
		return (this.title.length() > 0);
	}
}
