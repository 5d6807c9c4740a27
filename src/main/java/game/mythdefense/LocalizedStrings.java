/*
 * Holds the French text for the game's menus, help screens, tower and monster descriptions,
 * awards, license and activation errors, tutorial hints and joystick hints, as one fixed array of
 * strings. Code elsewhere picks a text by its position in the array, so the position of each entry
 * is its identity. Entries often come in adjacent pairs, such as a tower or monster name followed
 * by its description, or an award title followed by its condition. The array holds only data:
 * nothing here formats, chooses or changes the text.
 */
package game.mythdefense;

/**
 * Never instantiated for its data: the only member is static, so callers reach it as
 * LocalizedStrings.texts and no object state is involved.
 */
public class LocalizedStrings {
	/**
	 * Entry 0 is the "undefined string" fallback, and every later text is found by its index, so
	 * inserting, removing or reordering any entry shifts all later indices and shows the wrong
	 * text wherever an index is used; placeholders such as "-reserved-", "t21"/"t21_desc" and the
	 * empty string, and repeats such as the two "Sortir", two "%d" and two "^4 sortir" entries,
	 * keep their slots for that reason. Entries with %d, %.1f or %% follow java.util.Formatter
	 * syntax, where %% gives one literal percent sign. Embedded \n sets manual line breaks, and
	 * caret or at-sign tokens are passed through as written. The final keyword fixes only the
	 * array reference: elements can still be reassigned.
	 */
	public static final String texts[] = {
			"undefined string",
	
			"Disponible sur la VERSION COMPL\u00c8TE",
			"Il semble que l\u2019appareil n\u2019a pas suffisamment de m\u00e9moire pour d\u00e9marrer le jeu. Essayez la m\u00e9thode suivante : ouvrez le menu R\u00e9glages et cochez l\u2019option \"Animation simple\"",
			"OpenGL",
			"Logiciel",
			"Son",
			"Animation simple",
			"Musique",
			"\nAndroid Market\n",
			"Autres moyens.\nChoisir un moyen de\npaiement sur notre site.",
			"Acheter sur le site PDASSI",
			"-reserved-",
			"Le jeu doit \u00eatre red\u00e9marr\u00e9 pour prendre en compte les changements. Pressez sur OK et red\u00e9marrez le jeu.",
			
			"Difficult\u00e9",
			"%d vagues",
			"PG",
			"Gain de PG : +%d%%",
			"Nom du Joueur",
			"Joueur",
			"Niveau de Gloire: %d",
			"Entrez votre pseudo",
			"Renommer",
			"Certains appareils d'entr\u00e9e\nde gamme ou anciens peuvent\nmanquer de m\u00e9moire pour\ncharger les animations\ncorrectement.\nSi le jeu ne d\u00e9marre pas ou\nfonctionne parfois de mani\u00e8re\ntr\u00e8s lente, cochez cette case.",
			"Si votre mobile est dot\u00e9 d\u2019un\nacc\u00e9l\u00e9rateur graphique,\ncochez la case OpenGL pour\nun meilleur graphisme.\nSi vous rencontrez des\nprobl\u00e8mes avec OpenGL,\ns\u00e9lectionnez Logiciel.",
			"Disponible sur la Version compl\u00e8te",
			"Une Sph\u00e8re de Cr\u00e9ation est requise (voir \u00c9choppe)",

			
		// ranks
			"Soldat",
			"Sergent",
			"Lieutenant",
			"Major",
			"Colonel",
			"G\u00e9n\u00e9ral",
			
		// runes
			"Pas de runes inutilis\u00e9es",
	
		// towers
			"Tour Arbal\u00e8te",
			"Tire des traits d\u2019arbal\u00e8te",
			"Tour Scorpio",
			"Tire des traits moyens",
			"Scorpio lourd",
			"Tire des traits puissants",
			"Tour Feu",
			"Br\u00fble l\u2019ennemi mais\nenraye l\u2019effet ralenti",
			"Tour Flamme",
			"Br\u00fble tous les ennemis\nsitu\u00e9s dans la zone de feu",
			"Air Pulsar",
			"Arme magique\nantia\u00e9rienne",
			"Tour Ange",
			"Arme antia\u00e9rienne\nsophistiqu\u00e9e",
			"Tour Survolt\u00e9e",
			"Br\u00fble les ennemis\ncouverts d'huile",
			"Tour \u00c9clair",
			"Peut former un r\u00e9seau avec\nles m\u00eames tours voisines",
			"Tour Laser",
			"Arme high-tech\ncon\u00e7ue par les Nains.",
			"Catapulte",
			"Lance des pierres",
			"Tr\u00e9buchet",
			"Lance de gros rochers",
			"Tour Bombe",
			"Lance des bombes causant\nde lourds d\u00e9g\u00e2ts",
			"Lance-missile",
			"Tire des missiles\nautoguid\u00e9s",
			"Tour Magique",
			"L'\u00e9nergie du\ncombat magique",
			"Tour Ricochet",
			"D\u00e9g\u00e2ts magiques multiples\njusqu\u2019\u00e0 3 ennemis",
			"Tour Flash",
			"Choque l\u2019ennemi alentour,\nenflamme l\u2019ennemi huil\u00e9",
			"Puits b\u00e9ni",
			"Ralentit l\u2019ennemi.\n\u00c9teint les feux.",
			"Tour Huile",
			"Ralentit l\u2019ennemi en feu\net aggrave ses blessures",
			"Tour Glace",
			"Effet ralenti sup\u00e9rieur.\nLa glace \u00e9teint les feux",
			"Tour Hiver",
			"Ralentit et choque\nl\u2019ennemi situ\u00e9 \u00e0 sa port\u00e9e",

			"t21",
			"t21_desc",
			"t22",
			"t22_desc",
			"t23",
			"t23_desc",
			
		// towers
			"Tour Rubis",
			"Tr\u00e8s ch\u00e8re mais\ntr\u00e8s puissante",

		// monsters
			"Gobelin",
			"Nombreux mais\npas tr\u00e8s dangereux",
			"Zombie",
			"R\u00e9sistance: \u00e9lectricit\u00e9\nFaiblesse : feu",
			"Orc",
			"Soldat intr\u00e9pide des\nForces des T\u00e9n\u00e8bres",
			"Arachnid",
			"R\u00e9sistance: magie\nFaiblesse: blessure\nphysique",
			"Goblitank",
			"R\u00e9sistance: feu\nFaiblesse: \u00e9lectricit\u00e9\nCoriacit\u00e9: 3 ou plus",
			"Vampire",
			"R\u00e9sistance: blessure\nphysique\nFaiblesse : feu",
			"Goblicopter",
			"Engin volant con\u00e7u\npar les meilleurs\ning\u00e9nieurs gobelins",
			"D\u00e9mon du Feu",
			"Totalement\ninvuln\u00e9rable au feu\nCoriacit\u00e9: 6 ou plus",
			"Orcomobile",
			"Il faut \u00eatre un\nv\u00e9ritable Orc pour\nd\u00e9placer cette machine",
			"D\u00e9mon-neige",
			"Immunis\u00e9 contre\nle gel et les chocs,\nmais vuln\u00e9rable au feu",
			"Skeleton",
			"Cr\u00e9ature sans chair ni \u00e2me.\nLa magie inflige des\ndommages plus importants",
			"Ogre",
			"Fort, f\u00e9roce\net sans merci.",
			"Robotroll",
			"Fort mais vuln\u00e9rable\n\u00e0 l\u2019\u00e9lectricit\u00e9",
			"Dragon de Fer",
			"Engin de guerre volant\net dangereux\nCoriacit\u00e9: 4 ou plus",
			"Seigneur Noir",
			"D\u00e9mon tr\u00e8s puissant\nBonus: +1000PG\nCoriacit\u00e9: 10 ou plus",
			
		// artefacts
			"Essence du Feu",
			"Puissance de la Nature",
			"C\u0153ur de Glace",

		// upgrade runes
			"Rune de Force",
			"Rune de Rapidit\u00e9",
			"Rune d'\u00c9tendue",
			"Rune de Choc",
			"Rune de Gel",
			"Rune Royale",
			"Rune de Fortune",
			
		// runes details
			"d\u00e9g\u00e2ts",
			"coups/min",
			"port\u00e9e",
			"choc",
			"ralenti",
			"total",
			"hasard",
			"Accroit la valeur\ndes d\u00e9g\u00e2ts de 30%",
			"Accroit la vitesse\nde tir de 30%",
			"Accroit la port\u00e9e de\nla tour de 20%",
			"Double la chance de\nchoc des tours de chocs",
			"Effet ralenti +20%\nUtiliser seulement sur\nles tours \u00e0 effet ralenti",
			"Valeur du d\u00e9g\u00e2t +50%\nvitesse +50%\nport\u00e9e de la tour +25%",
			"Inflige des dommages au hasard:\nfeu, glace, ricochet,...",

			
			
		// upgrades
			"Alliance avec Elfes",
			"Requis pour b\u00e2tir\ndes tours d\u2019Elfes",
			"Alliance avec Nains",
			"Requis pour b\u00e2tir\ndes tours de Nains",
			"Sph\u00e8re de Cr\u00e9ation",
			"Requis pour cr\u00e9er des\ncartes al\u00e9atoires",
			"Accro\u00eetre l'argent",
			"+%d pi\u00e8ces au montant de base",
			"Accro\u00eetre la sant\u00e9",
			"+%d aux vies de base",
			"Fl\u00e8ches puissantes",
			"D\u00e9g\u00e2t fl\u00e8che +%d%%",
			"Rochers de granite",
			"D\u00e9g\u00e2t catapulte +%d%%",
			"Feu sauvage",
			"D\u00e9g\u00e2t du feu +%d%%",
			"Booster magique",
			"D\u00e9g\u00e2t magique +%d%%",
			"Poudre enrichie",
			"D\u00e9g\u00e2t missile/bombe +%d%%",
			"Dynamos haute-tension",
			"D\u00e9g\u00e2t \u00e9lectrique/laser +%d%%",
			"Gel glacial",
			"Temps de ralenti +%d%%",
			"Pi\u00e8ges am\u00e9lior\u00e9s",
			"Pi\u00e8ges supportant\n%d ennemis en plus",
			"Mines puissantes",
			"D\u00e9g\u00e2ts Mines +%d%%",
			"Foudres elfiques",
			"Foudres elfiques supportant\n%d d\u2019ennemis en plus",

			
		// recipes
			"Formule: Rune de Choc",
			"Formule du labo d\u2019Alchimie:\ndouble les chances de chocs",
			"Formule: Rune de Gel",
			"Formule du labo d\u2019Alchimie:\nTemps ralenti +20%%",
			"Formule: Rune Royale",
			"Formule de la rune\nla plus puissante",

	
		// more upgrades
			"Booster coup fatal",
			"Augmente le gain du coup\nfatal de x%d",
			"Foudres Elfiques Volante",
			"Foudres elfiques agit\ncontre les monstres volants",
			"Niveau de Gloire",
			"Niveau de Gloire +500. Transf\u00e8re les\nPG inutilis\u00e9s sur votre NG",
			"Marge sur les ventes",
			"Permet de perdre moins sur les ventes\ndes tours. +%d%% du prix de vente",
			"Recette : Rune de Fortune",
			"Recette pour le Labo d\u2019Alchimie : \nhasard effet",
			
			
		// awards
			"Vainqueur",
			"Achever au moins une carte",
			"Apprenti",
			"Cr\u00e9er 5 runes (actuel %d)",
			"Alchimiste",
			"Cr\u00e9er 10 runes (actuel %d)",
			"Ma\u00eetre des Runes",
			"Cr\u00e9er 25 runes (actuel %d)",
			"Ais\u00e9",
			"Gagner 10000 pi\u00e8ces (actuel %d)",
			"Riche",
			"Gagner 100000 pi\u00e8ces  (actuel %d)",
			"Millionnaire",
			"Club Millionaire! (actuel %d)",
			"Inventeur",
			"Finir une carte avec chaque type de tour",
			"Enfant de fortune I",
			"Finir 5 cartes al\u00e9atoires",
			"Enfant de fortune II",
			"Finir 10 cartes al\u00e9atoires",
			"Compagnon de fortune",
			"Finir 30 cartes al\u00e9atoires",
			"Triomphateur I",
			"Finir chaque carte de combat au niveau 5",
			"Triomphateur II",
			"Finir chaque carte de combat au niveau 10",
			"Triomphateur III",
			"Finir chaque carte de combat au niveau 20",
			"Grand triomphateur",
			"Finir chaque carte de combat au niveau 30",
			"Perfectionniste",
			"Finir une carte sans pertes",
			"D\u00e9fenseur habile",
			"Finir 50 cartes (actuel %d)",
			"Grand d\u00e9fenseur",
			"Finir 200 cartes (actuel %d)",
			"D\u00e9fenseur l\u00e9gendaire",
			"Finir 500 cartes (actuel %d)",
			"\u00c9cuyer",
			"Tuer 500 ennemis (actuel %d)",
			"Chevalier",
			"Tuer 5000 ennemis (actuel %d)",
			"Chevalier vaillant",
			"Tuer 20000 ennemis (actuel %d)",
			"H\u00e9ros",
			"Tuer 50000 ennemis (actuel %d)",
			"Aventurier",
			"Finir au moins une campagne",
			"Haut grad\u00e9",
			"Obtenir le grade de g\u00e9n\u00e9ral",

		
			"Contr\u00f4les principaux",
			"1. Or\n2. Nombre de vagues\n3. Points de Gloire (PG)\n4. PG multiplicateur\n5. Vies\n6. Touche jouer/vitesse\n7. Touche pause\n8. Switch tours/pi\u00e8ges\n9. Menu Construction\n10. Contr\u00f4le zoom",

			"Contr\u00f4les principaux",
			"1. Or\n2. PG multiplicateur\n3. Points de Gloire (PG)\n4. Nombre de vagues\n5. Vies\n6. Menu Construction\n7. Curseur\n8. Indicateur de vitesse\n9. Indicateur de pause\n10. Menu principal et zoom",

			"OUYA",
			"Utilisez le joystick gauche \nou les fl\u00e8ches pour vous\nd\u00e9placer sur la carte.\nLa touche U modifie\nla vitesse du jeu.\nTouche Y - pause\nBumper gauche et g\u00e2chette:\nzoom sur la carte.",

			"Obstacles",
			"1. Toucher pour basculer\nentre tours et obstacles\n2. Construire un pi\u00e8ge\n(ralentit l\u2019ennemi)\n3. Poser une mine de Nain\n(blesse l\u2019ennemi alentour)\n4. Cr\u00e9er un \u00e9clair elfique\n (blesse les ennemis)",

			"Vous pouvez am\u00e9liorer\nces obstacles\n\u00e0 l\u2019\u00c9choppe",

			"Caract\u00e9ristiques du terrain",
			"Les obstacles naturels\n(marais,flaques d'eau)\nralentissent uniquement\nles ennemis terrestres.\n",
			"Soignez votre strat\u00e9gie\nen prenant avantage\ndes particularit\u00e9s\nnaturelles du terrain",
		
			"IA des cr\u00e9atures",
			"1. Difficult\u00e9 < 5\n2. Difficult\u00e9 > 5\n3. Difficult\u00e9 > 10",
			"Aux niveaux \u00e9lev\u00e9s, les\nennemis gagnent en z\u00e8le\net tentent de traverser\nle plus s\u00fbrement\npossible. Pensez-y\nquand vous jouez \u00e0 un\nniveau de difficult\u00e9 de\n5 ou plus.",

			"Artefacts et Runes",
			"Chaque victoire vous\noctroie des artefacts.\nCombinez-les au labo\nd'Alchimie pour cr\u00e9er\ndes runes. Les runes\npeuvent se d\u00e9sassembler\nen artefacts pour\nun usage ult\u00e9rieur.",
			
			"Ins\u00e9rer une rune dans\nune tour pour l\u2019am\u00e9liorer\n(d\u00e9tail au labo d\u2019Alchimie).",

			"Citadelle",
			"1. \u00c0 l\u2019\u00c9choppe vous\n pouvez \u00e9changer des PG\ncontre des formules,\noptimisations, etc.\n2. Le labo d\u2019Alchimie\nvous permet d\u2019obtenir\ndes runes en combinant\ndes artefacts.\n3. Vos troph\u00e9es sont\nexpos\u00e9s au Panth\u00e9on.",

			"Campagne",
			"Une campagne se joue\nsur 18 lieux. Vous avez\nune prime et montez d\u2019un\ngrade d\u00e8s que vous\nachevez une campagne.\nLe jeu devient alors\nplus dur. Vous pouvez\njouer des batailles ou\ndes campagnes pour\ngagner des PG",
		

			"Choisissez une tour\npour en voir les d\u00e9tails",

			"d\u00e9g\u00e2ts: %d",
			"ralenti: %.1f sec",
			"coups/min: %d",
			"port\u00e9e: %d",
			"antia\u00e9rien:  non",
			"antia\u00e9rien: oui",
			"antiterrestre: non",
			"antiterrestre: oui",
			"chance de choc",
			"d\u00e9g\u00e2ts du ricochet",
			"enflammer l'ennemi",
			"capacit\u00e9 d'union",
			"feu continu",
			"^ff01851dRace: Elfes",
			"^ffda1203Race: Nains",
			"^ff017185Race: Humains",
			
			"Choisissez une\ncr\u00e9ature pour en\nvoir les d\u00e9tails.",
			
			"\nD\u00e9roulez la liste\npour d\u2019autres choix",
			
			"Vie de base: %d",
			"Type:",
			"a\u00e9rien",
			"terrestre",
			"Vitesse: lente",
			"Vitesse: normale",
			"Vitesse: rapide",
	
			"Maintenez la touche O pour ouvrir le menu, s\u00e9lectionnez un objet avec le joystick droit et rel\u00e2chez\nla touche O, puis rel\u00e2chez le joystick.",
			
			"Menu Am\u00e9lioration/Runes: s\u00e9lectionnez un objet avec le joystick droit et appuyez sur la touche O\npour confirmer ou la touche A pour annuler.",
			
			
			"Pas assez d'argent",
			
			"Alliance avec Elfes requise (voir l\u2019\u00c9choppe)",
			"Alliance avec Nains requise (voir l\u2019 \u00c9choppe)",
			
			// in-game panel
			"Vague %d/%d",
			"pause",
			"/sec",
			
			// tutorial hints
			"Faites glisser une ic\u00f4ne sur le\nterrain de jeu pour b\u00e2tir une tour",
			"Utilisez ces touches pour contr\u00f4ler\nla vitesse ou suspendre le jeu",
			"Pour am\u00e9liorer ou vendre une tour\ntouchez la tour en question",
			"Conservez au moins une vie\npour remporter la victoire",
	
			// random map
			"Carte al\u00e9atoire",
			"Carte cr\u00e9\u00e9e al\u00e9atoirement\n^ff60ff85Sph\u00e8re de cr\u00e9ation\n^ff50ff85requise pour jouer\n^ff40ff85les cartes al\u00e9atoires\n",
			
			"Plus de cartes",
			"Toucher JOUER pour voir\nplus de cartes au design\nunique et aux\nconfigurations sp\u00e9ciales",
			
			// terrains
			"For\u00eat myst\u00e9rieuse",
			"Les vieux arbres cachent\nde vieux myst\u00e8res\u2026\nD\u00e9fendez le dernier\nbastion de Lumi\u00e8re !",
			"Steppe noire",
			"Les Forces des T\u00e9n\u00e8bres\nont ass\u00e9ch\u00e9 ces terres.\nEmp\u00eachez-les d\u2019envahir\nLes jardins fleuris\nde la Lumi\u00e8re!",
			"Hiverville",
			"Prot\u00e9gez la ville blanche\nassi\u00e9g\u00e9e par\nl'Arm\u00e9e des T\u00e9n\u00e8bres!",
			"Sables br\u00fblants",
			"Dunes sous\nun soleil torride\u2026\nNe laissez pas les\nT\u00e9n\u00e8bres venir.",
			"Mar\u00e9cages",
			"Clairi\u00e8re",
			"Faubourg",
			"Lac Assech\u00e9",
			"Ville du Nord",
			"Lac de for\u00eat",
			"Labyrinthe",
			"Crique ",
			"Bosquet",
			"Steppe",
			"Bastion isol\u00e9",
			"Vieux fort",
			"Cabane abandonn\u00e9e",
			"Fourr\u00e9",
			"Monument",
			"Jardin",
			"Village abandonn\u00e9",
			"Ch\u00e2teau royal",
			
			// runes
			"Cr\u00e9er/d\u00e9faire:\n%d PG",
			"Ressources insuffisantes",
			"Il n\u2019existe pas de runes de ce type",
			"Il vous faut une formule pour\ncr\u00e9er ce type de rune.\nAchetez-la \u00e0 l\u2019\u00c9choppe.",
	
	
	
			// license messages
			"D\u00e9sol\u00e9, il semble que vous ne poss\u00e9dez pas la licence pour ce jeu ou une erreur du Market s\u2019est produite. Si vous \u00eates s\u00fbr de l\u2019avoir achet\u00e9e, merci de r\u00e9essayer plus tard.",
			"Rechercher sur le Market",
			"L\u2019application ne peut pas se connecter sur le serveur de l\u2019Android Market. Merci de v\u00e9rifier votre connexion et de r\u00e9essayer.",
			"Sortir",
			"R\u00e9essayer",
			"Erreur de v\u00e9rification de licence. Le package est probablement corrompu.",
			
			
			"Erreur dans l\u2019obtention de la licence. Merci de r\u00e9essayer ou de red\u00e9marrer votre mobile pour une autre tentative.",
			"Erreur: impossible de se connecter \u00e0 l\u2019Android Market sur ce mobile !",
			
			// dialog buttons
			"OK",
			"Annuler",
			"Oui",
			"Non",
			
			"Sortir",
			"R\u00e9essayer",
			"Acheter",
			
			"\u2026restauration syst\u00e8me\u2026",
			
			"V\u00e9rifiez vos r\u00e9glages r\u00e9seau! Une connexion est requise pour l\u2019authentification initiale.",
			"Merci d\u2019entrer votre code d\u2019activation, sans espaces.",

			// activation code errors
			"Le code d'activation n'est pas valide! L'application va maintenant fermer.",
			"Le code d'activation est d\u00e9j\u00e0 utilis\u00e9! L'application va maintenant fermer.",
			"Le code d'activation concerne une autre application! L'application va maintenant fermer.",
			"Code d\u2019activation inconnu! L\u2019application va maintenant fermer.",
			"Le code d'activation n'est plus valide! L'application va maintenant fermer.",
			"Erreur inconnue! L\u2019application va maintenant fermer.",
			"V\u00e9rifiez vos r\u00e9glages r\u00e9seau! Une connexion est requise pour l\u2019authentification initiale. L\u2019application va maintenant fermer.",
			
			// profile restore messages
			"Erreur de donn\u00e9es! L\u2019application va maintenant fermer",
			"Votre profil est vide. Voulez-vous le restaurer depuis le serveur?",
			"Erreur dans la restauration du profil. V\u00e9rifiez votre connexion.",
			"Profil restaur\u00e9 avec succ\u00e8s!",
			"Merci de patienter pendant le t\u00e9l\u00e9chargement du profil\u2026",
			"Aucun profil n\u2019a \u00e9t\u00e9 trouv\u00e9 sur le serveur",

		// Citadel buildings
		"\u00c9choppe",
		"Panth\u00e9on",
		"Labo d'Alchimie",
		
		// tips
		"Les ennemis sont ralentis par\nles marais ou les flaques d\u2019eau.",
		"Le Multiplicateur de Points de Gloire accroit\nle nombre de PG gagn\u00e9s par ennemi tu\u00e9",
		"Lorsque vous construisez vos d\u00e9fenses,\nn\u2019oubliez pas de prendre en compte les ennemis volants",
		"Certaines cr\u00e9atures peuvent \u00eatre plus ou moins\nr\u00e9sistantes au feu, \u00e0 la magie, etc.",
		"Les runes am\u00e9liorent les capacit\u00e9s des tours.\nVoir les d\u00e9tails dans le labo d\u2019Alchimie.",
		"Utilisez vos PG pour vos optimisations\ndans l\u2019\u00c9choppe de la Citadelle",
		"Quand vous achevez  une campagne,\nvous acc\u00e9dez au grade sup\u00e9rieur.",
		"D\u00e8s que vous achevez une campagne.\nLe jeu devient alors plus dur.",
		"Aux niveaux \u00e9lev\u00e9s, les ennemis gagnent en z\u00e8le\net cherchent les moyens les plus s\u00fbrs de traverser.",
		"Vous pouvez jouer un niveau de campagne\nautant de fois que vous le souhaitez.",
		"Utilisez les pi\u00e8ges pour\nralentir les ennemis.",
		"Un coup fatal vous permet\nde multiplier vos PG et vos pi\u00e8ces.",
		"Un coup fatal cause des d\u00e9g\u00e2ts multiples\net an\u00e9antit l\u2019ennemi.",
		"Vous pouvez accro\u00eetre le taux\nDu coup fatal dans l\u2019\u00c9choppe",
		"Vous pouvez jouer des batailles ou\ndes campagnes pour gagner des PG",
		"Les forces",
		"de Lumi\u00e8re",
		

		// tutorial statements
		"\u00c0 l\u2019\u00c9choppe vous\n pouvez \u00e9changer des PG\ncontre des formules,\noptimisations, etc.",
		"Faites glisser une tour sur le terrain pour la b\u00e2tir.\nLa Tour Arbal\u00e8te et la Catapulte blessent l\u2019ennemi.\nLa Tour Eau B\u00e9nie le ralentit.",

		"Appuyez sur une tour pour l\u2019optimiser, la vendre, ou y attribuer une rune.",

		"Appuyez sur le bouton pour optimiser la tour.",

		"Appuyez sur ce bouton si vous d\u00e9sirez\nvendre la tour.",

		"Attribuer une rune \u00e0 une tour\npermet d\u2019augmenter son pouvoir,\nsa distance de tir, etc.",

		"Super! Vous pouvez cr\u00e9er\nplus de runes dans le\nlabo d\u2019Alchimie de la Citadelle.",

		"Le labo d\u2019Alchimie se trouve\ndans la Citadelle.",

		"Il y a trois b\u00e2tisses dans la Citadelle.\nAppuyez sur le bouton de celle que vous voulez visiter.",

		"Vous pouvez cr\u00e9er des runes ici.\nLes runes servent \u00e0 optimiser les tours.\nLes recettes des runes sont sur la gauche.\nVous pouvez d\u00e9bloquer plus de recettes dans l\u2019\u00c9choppe.",

		"Vous avez besoin d\u2019artefacts et\nde Points de Gloire pour cr\u00e9er une rune.\nVous recevez des artefacts vari\u00e9s\npour chaque victoire\net des Points de Gloire\npour chaque bataille.",

		"Si vous en avez suffisamment,\nappuyez sur le bouton \"Cr\u00e9er\".",

		"Vous pouvez aussi d\u00e9sint\u00e9grer vos runes\nen utilisant le bouton \"D\u00e9faire\".",

		"Plus vous avez de troph\u00e9es,\nplus grand est le nombre de PG que vous recevez.",

		"Vous pouvez zoomer sur la carte\ngr\u00e2ce au bouton de zoom.",

		"Une unit\u00e9 ennemie a atteint votre base!\nVous perdez un point de sant\u00e9.",

		"Ne les laissez pas prendre\ntous vos c\u0153urs!",

		"Certaines unit\u00e9s sont immunis\u00e9es\ncontre certaines sortes d\u2019armes.\nLes D\u00e9mons de Feu ne craignent donc pas le feu.\nConsultez l\u2019Aide pour en savoir davantage.",

		"Certaines tours peuvent neutraliser\nles effets d\u2019autres tours.\nLa glace bloque le feu, par exemple.\nMais des tours peuvent aussi renforcer\nles effets d\u2019autres tours.\nC\u2019est le cas de l\u2019huile et du feu, qui donnent\nun feu plus important.",

		"Vous pouvez poursuivre votre combat en cours\nen appuyant sur ce bouton.",



		// extra tutor msgs
		"Joystick gauche: \u00e9voluer sur la carte.\nConstruire/am\u00e9liorer:\nMaintenez la touche O pour ouvrir le menu, \nprenez un objet avec le joystick gauche \net rel\u00e2chez la touche O, puis le joystick.\nLa touche U change la vitesse de jeu.\nTouche Y - pause\nBumper gauche et g\u00e2chette: zoom sur carte\n",

		"",




			// shown when a map has no flying units
			"Il n\u2019y a pas d\u2019unit\u00e9s volantes sur cette\ncarte. Les tours d\u00e9di\u00e9es \u00e0 la d\u00e9fense\nantia\u00e9rienne sont d\u00e9sactiv\u00e9es.",
			"Limit\u00e9 \u00e0 5 dans la version gratuite",
				"La version compl\u00e8te est \u00e0 venir,\nvoir editeur.example des nouvelles fra\u00eeches!",
			"Compl\u00e9tez toutes les missions de la campagne pour\nparvenir au prochain grade (Objectif) et remporter la Prime.",
			"Nous sommes remarqu\u00e9 que de nombreux jeux fonctionnent correctement sur les SGS2/Atrix non \u00e0 du son seulement (\u00e0 cause du bug du firmware).\nSi vous avez des probl\u00e8mes de stabilit\u00e9 tout en jouant le jeu, essayez de d\u00e9sactiver le son off (voir Configuration).",
			
			// profiles
			"Vous \u00eates sur le point de s\u00e9lectionner un profil diff\u00e9rent. Continuer?",
			"Avanc\u00e9",
			"D\u00e9contract\u00e9",
			"Choisissez une difficult\u00e9 pour le profil",
			"Difficult\u00e9",

			"Niveau de Gloire",
			"Grad\u00e9",
			"%d",
			"%d",
			"Difficult\u00e9 du profil",
			"Le jeu inclut deux profils ind\u00e9pendants,\nun en mode \"avanc\u00e9\" (difficile) et un en mode\n\"d\u00e9contract\u00e9\" (facile). Le profil d\u00e9contract\u00e9\nest activ\u00e9 par d\u00e9faut, mais vous pouvez\npasser sur l'autre profil et les deux seront\nsauvegard\u00e9s. Les anciennes versions du jeu\nn'ont qu'un seul profil, appel\u00e9 d\u00e9sormais \"avanc\u00e9\".",
			"Remarque: Si vous avez achet\u00e9 des cartes additionnelles pour \"Myth Defense\" auparavant, installez-les et red\u00e9marrez le jeu.",

			"Merci de patienter",
			"Erreur de r\u00e9seau",
			"Erreur de r\u00e9seau avec le Store",
			// Option to disable displaying of joystick panels/hints
			"Ne pas afficher les indices joystick",
			
			// joystick hints
			"^5/^7 curseur   |   ^6 liste d\u00e9roulante   |   ^0 action   |   ^3 retour",
			"^4 sortir",
			"^5/^7 curseur   |   ^0 action",
			"^4 sortir",
			"^5/^7 curseur | ^1 vitesse | ^2 pause | ^4 menu",
			"construire/am\u00e9liorer:  @tenir ^0 + ^5 + @rel\u00e2cher ^0",
			"^5 curseur   |   ^0 action",
			"^3 annuler",
			"^9^10 zoom",
			
			" ",
			"^5/^7 curseur   |   ^6 liste d\u00e9roulante   |   ^0 action",
			"^3 retour"
	};
	
}
