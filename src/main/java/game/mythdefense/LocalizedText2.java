package game.mythdefense;

//spanish
public class LocalizedText2 {
	public static final String[] texts ={
		"undefined string",
		"Disponible en la versi\u00f3n completa",
		"Parece que el dispositivo no tiene suficiente memoria para iniciar el juego. Intenta lo siguiente: Entra en el men\u00fa de configuraci\u00f3n y activa \"animaci\u00f3n simple\"", //NOT_ENOUGH_MEMORY
		"OpenGL",
		"Software",
		"Sonido on",
		"Animaci\u00f3n simple",
		"M\u00fasica on",
		"\nAndroid Market\n",
		"M\u00e9todos alternativos.\nVisita nuestra web/elige\nun m\u00e9todo de pago.\n",//GOOGLE_CHECKOUT
		"C\u00f3mpralo en Tienda PDASSI",
		"-reservado-",
		"El juego debe reiniciarse para aplicar los cambios. Pulsa OK e inicia el juego de nuevo.",
		"Dificultad",    //difficulty
		"%d ondas",      //waves/level
		"PG",//glory point
		"Aumento PG: +%d%%", //glory multiplicator
		"Nombre del jugador",  //Your nick:
		"Jugador",//Player
		"Índice de gloria: %d",//"gloryIndex: %d",
		"Introduce tu apodo",// "Enter your nickname"
		"renombrar", //rename
		
		"Puede que algunos dispositivos baratos\n"+ //text_disable_smoothing
						 "o anticuados no tengan suficiente memoria para\n"+
						 "cargar animaciones suavizadas.\n"+
						 "Si el juego no se inicia o funciona muy lentamente,\n"+
						 "marca esta casilla\n",
						 
		"Si tu teléfono dispone\n"+ //text_about_open_gl
								   "de aceleradora gr\u00e1fica,\n"+
								   "activa el modo OpenGL\n"+
								   "para obtener unos mejores\n"+
								   "gr\u00e1ficos.\n"+
								   "Si tienes problemas con el\n"+
								   "modo OpenGL, elige Software",
		"Disponible en la Versi\u00f3n Completa",//buy_message
		"Esfera de Creaci\u00f3n requerida (ver Tienda)",//crafting_required
		"Soldado", //Private
		"Sargento",//Sergeant
		"Teniente",//Lieutenant
		"Comandante",//Captain
		"Coronel",//Major
		"General", //General
		"Runas Usadas",//runes used
		
//towers		
		"Torre Ballestas",//"Crossbow tower",
		"Lanza flechas de ballesta",//"Shoots bolts",
		
		"Torre Scorpio",//"Scorpio tower",
		"Lanza flechas medianas", //"Shoots mid-size bolts",
		
		"Scorpio Pesado",//"Heavy scorpio",
		"Lanza flechas duras",//"Shoots hard bolts",
		
		"Torre de Fuego",//"Fire tower",
		"Quema enemigos, neutraliza\n"+
									   "efectos de ralentización",//"Burns enemies, neutralizes\nslowdown effects",
		"Torre Llama",//"Flame tower",
		"Quema todos los enemigos\n"+
									   "dentro del área de fuego",//"Burns all enemies in it's fire area",
		"Pulsar de Aire",//"Air pulsator",
		"Arma mágica\neficaz anti-a\u00e9rea",//"Powerful anti-air weapon",
		
		"Torre Ángeles",//"Angels tower",
		"Usar arma anti-a\u00e9rea",//"Casts anti-air weapon",
		"Torre Eléctrica",//"Lightning tower",
		"Quema enemigos en aceite",//"Burns enemies covered in oil",
		"Torre Rayos",//"Bolts tower",
		"Puede formar una red\n"+
                              "con torres vecinas iguales",//"Can build a net\nwith similar near towers",
		"Torre Láser",//"Laser tower",
		"Arma perfecta de alta\n"+
                              "tecnología de enanos",//"Perfect dwarven high-tech weapon",
		"Catapulta",//"Catapult",
		"Lanza piedras",//"Launches stones",
		"Catapulta Pesada",//"Heavy catapult",
		"Lanza piedras grandes",//"Launches large stones",
		"Torre Bombas",//"Bomb tower",
		"Lanza bombas que causan\n"+
		"da\u00f1os masivos",//"Launches bombs with area damage",
		"Lanzacohetes",//"Rocket launcher",
		"Lanza cohetes autodirigidos",//"Launches self-directed rockets",
		
		"Torre Mágica",//"Magic tower",
		"Poder mágico de batalla",//"Magical power of battle",
		"Torre Rebotes",//"Ricochet tower",
		"Múltiples daños mágicos\n"+
                              "hasta 3 enemigos",//"Multiple magical damage \nup to 3 enemies",
		
		"Torre Destellos",//"Flashes tower",
		"Golpea enemigos alrededor\n"+
                                 "quema enemigos en aceite",//"Strikes surrounding enemies\nburns enemies dropped in oil",
		"Pozo Agua Santa",//"Fountain of blessed water",
		"Ralentiza enemigos.\nEl agua apaga el fuego",//"Slows enemies.\nWater extinguishes fire",
		"Torre Aceite",//"Oil tower",
		"Ralentiza y causa da\u00f1o\n"+
				  "extra a enemigos en llamas",//"Slows and does heavy\nfire damage to enemies",
		
		"Torre Hielo",//"Ice tower",
		"Ralentiza más los enemigos\n"+
                               "El hielo apaga el fuego",//"Better slowdown.\nIce extinguishes fire",
		"Torre Invierno",//"Winter tower",
		"Ralentiza y golpea a\n"+
								 "enemigos dentro del rango",//"Slows and hits enemies\nin it's range",

//towers extra
		"t21",
		"t21_desc",
		"t22",
		"t22_desc",
		"t23",
		"t23_desc",
		"Torre de Rubíes",
		"Muy caro pero\nmuy fuerte",
		
//creatures
		"Duende",//"Goblin",
		"Numerosos, pero no\n"+
                              "muy peligrosos",//"Numerous. Not dangerous alone.",
		"Zombie",//"Zombie",
		"Resistencia: Electricidad\n"+
                                    "Debilidad: Fuego",//"Stands electricity.\nAfraid of fire",
		"Orco",//"Orc",
		"Soldados valientes de\n"+
                             "las fuerzas oscuras",//"Brave soldier of the Dark armies",
		"Arácnido",//"Spider",
		"Resistencia: magia\n"+
                              "Debilidad: daño físico",//"Resistant to magic.\nSensitive to physical harm",
		
		"Goblitank",//"Goblitank",
		"Resistencia: fuego\n"+
				        "Debilidad: electricidad\n"+
				        "Dificultad: 3 o más",
		
		"Vampiro",//"Vampire",
		"Resistencia: daño físico\n"+
                                "Debilidad: fuego",//"Resistance: physical\nWeakness: fire",
		"Goblicopter",//"Gyrocopter",
		"Máquina voladora\n"+
				 "construida por\n"+
                                 "ingenieros duendes",//"Gnomish flying machine", 
		"Demonio Fuego",//"Fire demon",
		"Absolutamente \n"+
				"invulnerables al fuego\n"+
				"Dificultad: 6 o más",//"Absolutely immune to fire",
		
		"Orcomóvil",//"Orcmobile",
		"Uno debe ser un verdadero\n"+
                                    "orco para ceder esta máquina\n"+
				    "de accionamiento pie",//"One must be a true orc to control this beast",
		"Demonio Nieve",//"Frost demon",
		"Inmune a la escarcha\n"+
				"y golpea, pero\n"+
                                "vulnerable al fuego",//"Immune to frost.\nStrikes,\nbut is weak against fire",
                                  
		"Esqueleto",//"Skeleton",
		"No carne, no alma.\n"+
                                 "La magia provoca mayor\n"+
				 "daño a los esqueletos.",//"No meat, no soul.\nMagic hurts them a lot",
		"Ogro",//"Ogre",
		"Fuerte, feroz y\n"+
               "despiadado",//"Strong and cruel",
		"Robotroll",//"Robotroll",
		"Fuerte, vulnerable\n"+
				     "a la electricidad",//"Strong. Sensitive to lightning",
		"Dragón Hierro",//"Ironwing dragon",
		"Gran máquina\n"+
				"voladora de guerra\n"+
				"Dificultad: 4 o más",//"Big flying dwarven warmachine",
		"Señor Oscuro",//"Darklord",
		"Demonio muy fuerte\n"+
				"Bono: +1000 PG\n"+
				"Dificultad: 10 o más",//"Super powerful demon\nBonus: +1000 glory points",
		
//artifacts and runes
		"Esencia del Fuego",//"Essence of fire:",
		"Poder de la Naturaleza",//"Nature force:",
		"Corazón de Hielo",//"Heart of ice:",
		"Runa de Fuerza",//"Rune of force:",
		"Runa de Rapidez", //"Rune of speed:",
		"Runa: Expansión",//"Rune: expansion:",
		"Runa de Choque",//"Rune of Shock",
		"Runa de Escarcha",//"Rune of Frost",
		"Runa Real",//"Royal rune",
		"Runa de la Fortuna",//"Rune of fortune",
		
//rune effects
		"Daños",//"Damage",
		"Disp./min",//"Shots/min",
		   "Rango",//Range",
		   "Choque",//"Shock",
		   "Ralentizar",//"Slow",
		   "Total",// "Total",
		   "Aleatorio",// "Random",
//----------------------------------------------
//rune description
		"Aumenta el valor de\n"+
							 "daño en 30%",//"+30% damage",
		"Aumenta la velocidad\n"+
                                "de disparo en 30%",//"+30% shots/min",
		"Aumenta el rango de\n"+
                               "La torre en 20%",//"+20% range",
		"Posibilidad doble\n"+
						 "choque: torres choque",//"Chance of double shock",
		
		"Efecto ralentización\n"+
						 "+20%. Usar en torres\n"+
                                 "con efecto ralentizador",//"+20% slowdown. Shock towers only",
		"Valor de daño +50%\n"+
						"velocidad +50%\n"+
                                "Rango de la torre +25%",//"+50% damage, +50% speed, +25% range",
		"Inflige daño al azar:\n"+
		"fuego, hielo, de rebote, ...",//"Deals random damage:\nfire, frost, ricochet, ...",
		
//tech tips		
		"Alianza con Elfos",//"Elves alliance",
		"Requerido para construir\n"+
			  "Torres de elfos",//"Required for construction \nof elven towers",
		
		"Alianza con Gnomos",//"Gnome alliance",
		"Requerido para construir\n"+
                              "Torres de gnomos",//"Required for construction \nof gnome towers",
		
		"Esfera de Creación",//"Crafting orb",
		"Requerido para crear\n"+
			"mapas aleatorios",//"Required for \nrandom maps creation",
		
		
		
//upgrades
		
		"Aumentar dinero",//"More money",
		"+%d monedas a dinero",//"+%d money",
		"Aumentar salud",//"More life",
		"+%d a vidas base",//"+%d base lives",
		
		
		"Flechas Pesadas",//"Heavy bolts",
		"Daño de flechas +%d%%",//"+%d%% to scorpio bolts dmg",
	    
		
		"Rocas de Granito",//"Granite stones",
		"Daños de la catapulta +%d%%",//"+%d%% to catapult dmg",
	    "Incendio",//"Burning flame",
	    "Daños del fuego +%d%%",//"+%d%% to fire damage",
		
		
		"Aumentador de Magia",//"Magic accentuator",
		"Daños de Magia +%d%%",//"+%d%% to magic damage",
		
		"Mejor potencia disparo",//"More powerful projectile",
		"Daños de cohetes/bombas +%d%%",//"+%d%% to bomb/rocket dmg",
		
		"Generadores alto voltaje",//"High-voltage generators",
		"Daños el\u00e9ctrico y l\u00e1ser +%d%%",//"+%d%% to lightning and ranger dmg",
		
		"Congelaci\u00f3n",//"Freeze",
		"Tiempo de ralentización +%d%%",//"+%d%% to slowdown duration",
		
		"Trampas mejoradas",//"Enhanced traps",
		"Trampas que soportan\n"+
                                     "%d más enemigos",//"Traps hold +%d enemies",
		
		"Minas poderosas",//"Powerful mines",
		"Minas causan +%d%% daños",//"Mines do +%d%% damage",
		
		"Relámpagos élficos",//"Elven lightnings",
		"Relámpagos élficos: soportan\n"+
                "%d más enemigos",//"Elven lightnings: hold +%d enemies",

		"Receta: Runa Choque",//"Recipe: Rune of shock",
		"Receta para el lab Alquimia:\n"+
                             "Posibilidad de doble choque",//"Crafting recipe:\nchance of double shock",
		
		"Receta: Runa Escarcha",//"Recipe: Rune of frost",
		"Receta para el lab Alquimia:\n"+
                                "tiempo ralentizado +20%%",//"Crafting recipe:\nbonus +20% slowdown time",
		
		"Receta: Runa Real",//"Recipe: Royal rune",
		"Receta de la runa\n"+
                            "más poderosa",//"Crafting recipe:\nmost powerful rune",
		
		"Potenciador de Golpe",//"Strike enhancer",
		"Ampliar la tasa de Huelga\n"+
                         "Crítica a x%d",//"Upgrade your critical hit\nrate to x%d",
		
		"Relampágos aéreos",//"Aerial lightnings",
		"Relámpagos élficos afecta\n"+
                      "a los enemigos voladores",//"Lightnings strikes\nairborne enemies",
		
		"Índice de gloria",//"Glory index",
		"Índice de gloria +500. Gasta\n"+
                        "PG no usado en su Índice de gloria",//"+500 gloryIndex points pool.\nUse it to spend points",
		"Margen de precio",//"Price margin",
		"Pierden menos en la venta de\n"+
				"torres. +%d%% al precio de venta",//"Get +%d%% of tower price\nwhen selling it back",
		"Receta: Runa de la Fortuna",//"Recipe: Rune of fortune",
		
		"Receta ppara el lab Alquimia:\n"+
                                 "efecto del azar",//"Crafting recipe:\neffect is random",
		
//achievements
		
		"Ganador",//"Winner",
		"Completa cualquier mapa",//"Finish any map",
		
		"Aprendiz",//"Novice",
		"Crea 5 runas (actual %d)", //"Craft 5 runes (current %d)"
		"Alquimista",//"Alchemist",
		"Crea 10 runas (actual %d)", //Craft 10 runes (current %d)",
		"Maestro de Runas",//"Master runesmith",
		"Crea 25 runas (actual %d)", //"Craft 25 runes (current %d)",
				
		"Rico",//"Wealthy",
		"Gana 10000 monedas (actual %d)", //"Gain 10000 gold coins (current %d)",
		"Hombre Rico",//"Rich man",
		"Gana 100000 monedas (actual %d)", //"Gain 100000 gold coins (current %d)",
		"Millonario",//"Millioner",
		"Entra club de millonarios (actual %d)", //"Join the club of millioners (current %d)",
		
		"Inventor",//"Inventor",
		"Termina mapa teniendo torres de todo tipo", //"Complete a map having all 12 types of towers",
		
		
		"Hijo de la Fortuna I",//"Son of fortune",
		"Termina 5 mapas al azar", //"Complete any 5 random maps",
		"Hijo de la Fortuna II",//"Son of Fortune II",
		"Termina 10 mapas al azar", //"Complete 10 random maps",
		"Amigo de la Fortuna",//"Fortune's friend",
		"Termina 30 mapas al azar", //"Complete 30 random maps",
		
		"Triunfador I",//"Win!default win",
		"Termina cada mapa de batalla dificultad 5", //"Complete every battle map on level 5",
		"Triunfador II",//"Win!default win",
		"Termina cada mapa de batalla dificultad 10", //"Complete every battle map on level 10",
		"Triunfador III",//"Win!default win",
		"Termina cada mapa de batalla dificultad 20", //"Complete every battle map on level 20",
		"Gran Triunfador",//"Win!default win",
		"Termina cada mapa de batalla dificultad 30", //"Complete every battle map on level 30",
		"Perfeccionista",//"Perfectionist",
		"Termina cualquier mapa sin pérdidas", //"Dont loose any minion while completing any map",
		
		"Protector Experto",//"Expert defender",
		"Termina 50 mapas (actual %d)", //"Complete 50 maps (current %d)",
		"Gran Protector",//"The great protector",
		"Termina 200 mapas (actual %d)", //"Complete 200 maps (current %d)",
		"Protector Legendario",//"Legendary defender",
		"Termina 500 mapas (actual %d)", //"Complete 500 maps (current %d)",
		
		"Escudero",//"Esquire",
		"Mata 500 enemigos (actual %d)", //"Kill 500 enemies (current %d)",
		"Caballero",//"Knight"
		"Mata 5000 enemigos (actual %d)", //"Kill 5000 enemies (current %d)",
		"Caballero Valiente",//"Gallant knight",
		"Mata 20000 enemigos (actual %d)", //"Kill 20000 enemies (current %d)",
		"Héroe Glorioso",//"Glorious hero",
		"Mata 50000 enemigos (actual %d)", //"Kill 50000 enemies (current %d)",
		
		"Aventurero",//"Adventurer",
		"Termina la Campaña una vez por lo menos", //"Complete the campaign at least once",
		"El Rango más alto",//"Highest rank",
		"Obten el rango de General", //"Get the General rank",
				

//hud
//main controls
		"Controles Principales",//"Main controls",
		
		"1. Oro\n"+              //(1) money
				 "2. Número de ondas\n"+   //(2) wave number
				 "3. Puntos de Gloria\n"+ //(3) glory index
				 "4. Multiplicador de PG\n"+  //(4) glory multiplicator
				 "5. Vidas\n"+            //(5) lives
				 "6. Inicio/Velocidad\n"+ //(6) start/speed
				 "7. Pausa\n"+            //(7) pause
				 "8. Conmuta Torres/Trampas\n"+   //(8) costruction mode
				 "9. Construir menú\n"+   //(9) construct menu
				 "10. Zoom",               //(10) zoom
		"Controles Principales", //Main controls"
	
		
		"1. Oro\n"+
				 "2. Multiplicador de PG\n"+
				 "3. Puntos de Gloria (PG)\n"+
				 "4. Número de ondas\n"+
				 "5. Vidas\n"+
				 "6. Construir menú\n"+
				 "7. Cursor\n"+
				 "8. El indicator de la velocidad\n"+
				 "9. El indicator de pausa\n"+
				 "10. El menú principal y zoom",               //(10) zoom
		"OUYA",
		"Utiliza el joystick o las\n"+
				 "flechas para moverte\n"+
				 "e4n el mapa.\n"+
				 "El botón \"U\" cambia\n"+
				 "la velocidad del juego.\n"+
				 "El botón \"Y\" - \"Pausa\".\n"+
				 "El \"Bumper\" y el \"Trigger\":\n"+
				 "para ampliar o reducir\n"+
				 "el mapa.",
		
		//Obstacles
		"Obst\u00e1culos",
		"1. Pulsa para cambiar entre\n"+
							"torres y obst\u00e1culos.\n"+
		"2. Construye una trampa\n"+
							 "(ralentiza los enemigos)\n"+
							 "3. Pon una mina de gnomos\n"+
	                         "(da\u00f1a enemigos alrededor)\n"+
	                         "4. Genera rel\u00e1mpagos\n"+
				 "\u00e9lficos (da\u00f1a a enemigos)",
		"Puedes mejorar estos\n"+
				"obst\u00e1culos en la tienda",
		
		"Caracter\u00edsticas del terreno",//"Build matters",
		
		"Obst\u00e1culos naturales\n"+
                            "como pantanos o charcos\n"+
			    "ralentizan a los enemigos\n"+
			    "en tierra. No afectan a\n"+
			    "criaturas voladoras.",
			
		"Construye bien tu\n"+
				 "estrategia para tomar\n"+
				 "ventaja de todas las\n"+
				 "caract. del terreno.",
				 
		"IA de las criaturas",//"Creatures IA",
		
		"1. Nivel de dificultad < 5\n"+
		"2. Nivel de dificultad > 5\n"+
		"3. Nivel de dificultad > 10",
		"A mayores niveles los\n"+
                       "enemigos son más\n"+
                       "listos, intentan buscar\n"+
                       "el modo mas seguro.\n"+
                       "Ten esto en mente a\n"+
                       "partir de dificultad 5.",
		"Artefactos y runas",//Artifacts and runes:",
		"Cada vez que ganas\n"+
                       "recibes artefactos.\n"+
                       "Fusiónalos en el\n"+
                       "laboratorio para crear\n"+
                       "runas. Las runas\n"+
                       "pueden ser divididas\n"+
                       "para uso posterior.",
		

		"Inserta una runa en una\n"+
                             "torre para mejorarla.Ver\n"+
		        		  "detalles en laboratorio.",
		"Ciudadela",//"Citadel",
		"1. En la tienda puedes\n"+
                        "cambiar PG por\n"+
                        "mejoras, recetas, etc.\n"+
                        "2. En el laboratorio de\n"+
                        "Alquimia obtenienes\n"+
                        "runas fusionando\n"+
                        "artefactos.\n"+
                        "3. Mira tus premios en\n"+
                        "el Salón de la Fama.",
		
		"Campaña",//"Campaign",
		"Jugando la campaña\n"+
                   "pasas por 18 localidades\n"+
                   "Cada vez que ganas la\n"+
                   "campaña obtienes un\n"+
                   "premio, un rango mayor\n"+
                   "y el juego se vuelve más\n"+
                   "difícil. Puedes jugar\n"+
                   "Batalla o Campaña para\n"+
                   "ganar PG.",

		
		         
		
		
//towers text
		"Selecciona torre\n"+
                              "para ver detalles",//"Select a tower\n"+
		                    //"to view details",
		"da\u00f1os: %d",     //"damage: %d"
		"ralentización: %.1f sec",  //"slow-down: %.1f secs"
		"disparos/min: %d",         //"shots/min: %d"
		"rango: %d",// "range: %d",
		"aire: no",               //"air: no",
		"aire: s\u00ed",         //"air: yes"
		"Tierra: no",//"land: no",
		"Tierra: s\u00ed",//"land: yes",
		"Posibilidad choque",//"chance of double strike",
		"Da\u00f1o de rebote",//"> ricochet damage",
		"Ignición enemigos",//"> ignite enemies",
		"capacidad unir", //"> join capabilities",
		"fuego continuo",//"> continuous fire",
		
//elves towers text
		"^ff01851dRaza: Elfos",  //^ff01851d[Elven tower]^r",
		
//gnomes towers text
		"^ffda1203Raza: Gnomos", //^ffda1203[Gnomish trap]^r",
		
//humanium towers text
		"^ff017185Raza: Humanos",  //^ff017185[Humanium tower]^r",
		
//creature description
		"Selecciona criatura\n"+
                               "para ver detalles.",//Select creature\nfor details",
		
		"\nDesliza la lista\n"+
                "para ver m\u00e1s", //"Swpie creature\nlist down",
		"Salud b\u00e1sica: %d",
		"Tipo:",//"Type:",
		"aire",//"Air",
		"tierra",//"Land",
		"Velocidad: lento",//"Speed: slow",
		"Velocidad: normal",//"Speed: normal",
		"Velocidad: rápido",//"Speed: fast",
		
//hints
//OUYA hints
		"Mantenga el bot\u00f3n \"O\" para abrir el menú, "+
		"elige un objeto con el joystick a\n"+
		"la derecha y libera el botón \"O\", "+
		"después libera el joystick.",
		
		"Upgrade/Runes menú: elige un objeto "+
		"con el joystick a la derecha y pulse el\n"+
		"botón \"O\" para aplicar, o el botón \"A\" "+
		"para cancelar.",
		
		
		"No hay suficiente dinero",//"Not enough money",
		"Alianza con Elfos requerida (ver Tienda)",// "Elves alliance required (see shop)",
		"Alianza con Gnomos requerida (ver Tienda)",//"Gnomes alliance required (see shop)",
		
		"Onda %d/%d",//"Wave %d/%d", 
		"Pausado",//"Paused",
		"/sec",  //dps
		
		"Arrastra un icono en el campo\n"+
                             "para construir una torre",//"Drag an icon\n"+
		                     //"at field for\n"+
		                     //"tower costruction",
		
		"Usa estos botones para controlar\n"+
                             "la velocidad o pausar", //"Use these to test\n"+
//		                     "your defense\n"+
//		                     "behaviour against\n"+
//		                     "enemies"
		
		"Para mejorar o vender una torre\n"+
                         "haz clic en la torre",//"To update tower or sell it\n"+
//		                     "click at tower\n"+
//		                     "in the fog"
		
		"Mantén por lo menos 1 vida\n"+
						 "para obtener una victoria", //"Not to loose any single minion",
		
		"Mapa al azar",//"Random map",
		"Mapa generado al azar.\n"+   //"Map generated at random.\n"+
	    "^ff60ff85Sfera de creación\n"+   //^ff60ff85Crafting orb^r\n"+
	    "^ff50ff85Requerido jugar\n"+  //Required^r\n"+
	    "^ff40ff85Mapas aleatorios",   //"random maps",
						 
		"Más mapas",//"More maps",
		"Click en JUGAR\n"+
"para ver más mapas\n"+
"con diseño único\n"+
"y características\n"+
"especiales",//"Click PLAY\n"+
//"to select from more maps\n"+
//"with unique designs\n"+
//"and special features",
		
		
		"Bosque Misterioso",//"Mysterious Forest",
		"Árboles ancianos\n"+
"guardan misterios...\n"+
"defiende el último\n"+
"bastión de la luz!",//"Ancient woods hold mysteries...\n"+
//		                     "Defend the last fort of\n"+
//		                     "men from evil forces!",
		"Estepa Oscura",//"Dark Steppe",
		"Estas tierras están\n"+
"marchitas por las Fuerzas\n"+
"Oscuras. No dejes\n"+
"que entren en los\n"+
"jardines de la luz!",//"Those dry lands are under control\n"+
//		                     "of dark forces. Don't let them\n"+
//		                     "destroy the last safe gardens!",
		"Pueblo del Invierno",//"Eastern Peaks",
		"Defiende el pueblo\n"+
"de la montaña nevada\n"+
"sitiado por el\n"+
"Ejército Oscuro.",//"Defend the last village\n"+
//		                     "against dark armies...",
		"Desierto",//"Dune",
		"Las Dunas bajo\n"+
"del sol caliente...\n"+
"¡No deje que la\n"+
"oscuridad venga!",//"Dry desert of scorching heat\n"+
//		                     "are your last trushs...",
		"Tierra de Pantanos",//"Swamp Land",
		
//maps texts
		"Calvero",//"Clearing",
		"Borde de la Ciudad",
		"Lago Marchito",//"Withered Lake",
		"Ciudad del Norte",//"Northern Ward",
		"Lago del Bosque",//"Forest Lake",
		"Laberinto",//"Labyrinth",
		"Riachuelo",//"Creek",
		"Huerto",//"Gardens",
		"Estepa",//"Steppe",
		"Bastión solitario",//"Lonely Keep",
		"Fuerte Antiguo",//"Old Fort"
		"Choza Abandonada",//"Empty Hut",
		"Matorral",//"Bushes",
		"Monumento",//"Monument",
		"Jardín",//"Garden",
		"Pueblo Abandonado",//"Derelict Village",
		"Castillo Real",//"Royal Castle"
		
		"Crear/partir:\n"+
             "%d PG",//"Craft/divide for:\n"+
		              //"%d gloryIndex"
		
		"No hay suficientes recursos",//"Insufficient credits",
		"No hay runas de ese tipo",   //"No runes of that kind",
		
		"Necesitas la receta para\n"+
                   "crear runas de este tipo.\n"+
                   "Cómprala en la Tienda",//"Required\n"+
				// "runecraft recipe",
		
//licencing
//ANDROID_MARKET_TEXT_MAIN
		"Lo sentimos, pero parece que no tienes licencia para utilizar este juego o se ha producido algún error en Market. Si estás seguro de que lo has comprado, por favor, inténtalo de uevo más tarde.",
		"Busca en Market",        //LICENSING_ERROR_MARKET_CHECK
		"La aplicación no puede conectar al servidor de Android Market. Por favor, comprueba la configuración de red e inténtalo de nuevo.",               //LICENSING_ERROR_NO_CONNECTION
		"Salir",                 //LICENSING_EXIT
		"Intentar de nuevo",           //LICENSING_TRY_AGAIN
		
		"Error de verificación de licencia. Paquete posiblemente dañado.",  //ANDROID_LICENSE_ERROR_CHECK
		"Excepción obteniendo licencia. Por favor, Inténtalo de nuevo o reinicia el teléfono y verifícalo otra vez", //ANDROID_LICENSE_POLICY_NULL,
		"Error: no se puede enlazar al servicio de Android Market en este dispositivo!",    //ANDROID_LICENSE_CANNOT_BIND,

//UNIVERSAL_OK
		"Ok",
//UNIVERSAL_CANCEL
		"Cancelar",
//UNIVERSAL_YES
		"Sí",
//UNIVERSAL_NO
		"No",
//ANDROID_DIALOG_EXIT
		"Salir",
//ANDROID_DIALOG_TRY_AGAIN                   
		"Intentar de nuevo",
//ANDROID_DIALOG_BUY                
		"Cómpralo",
//RESTORE_THE_PROFILE            
		"...restaurando...",
//NO_CONNECTION_ERROR    
		"Comprueba la configuración de la red! Se necesita una conexión para la autenticación inicial.",

//INPUT_SHOP_CODE    
		"Por favor, introduce el código de activación sin espacios",
//SHOP_CODE_ERROR
		"¡El código de activación no es válido! Aplicación se cerrará ahora.",
//SHOP_CODE_ALREADY_IN_USE 
		"¡El código de activación ya está en uso! Aplicación se cerrará ahora.",
//SHOP_CODE_IS_FOR_OTHER
		"¡El código de activación es para otra aplicación! Aplicación se cerrará ahora.",
//SHOP_CODE_UNKNOWN  
		"¡Código de activación desconocido! Aplicación se cerrará ahora.",
//SHOP_CODE_NOT_VALID
		"¡El código de activación ya no es válido! Aplicación se cerrará ahora.",
//UNKNOWN_ERROR
		"¡Error desconocido! Aplicación se cerrará ahora.",
//NOT_CONNECTED_ON_EXIT
		"¡Comprueba la configuración de la red! Se necesita una conexión para la autenticación inicial. Aplicación se cerrará ahora.",
//WRONG_RESPONSE                   
		"¡Datos erróneos de error! Aplicación se cerrará ahora.",
//PROFILE_REPAIR
		"Tu perfil está vacío, ¿quieres restaurarlo desde el servidor?",
//PROFILE_REPAIR_ERROR                  
		"Error restaurando perfil. Comprueba la configuración de red.",
//PROFILE_REPAIR_GOOD             
		"¡Perfil restaurado con éxito!",
//PROFILE_REPAIR_LOADING_FROM_SERVER
		"Por favor, espera mientras se descarga el perfil...",
//PROFILE_REPAIR_NOT_EXIST  
		"No se encuentra ningún perfil en el servidor",

//UNIVERSAL_SHOP                   
		"Tienda",
//UNIVERSAL_FAME           
		"Salón de Fama",
//UNIVERSAL_LAB                    
		"Lab de Alquimia",

//SPEED_UP
		 "Enemigos corren más lentamente\n"+
                "por los pantanos y charcos",  //water slow down
//HELP_GLORY_MULTIPLICATOR
		"Multiplicador de Puntos de Gloria aumenta\n"+
                       "PG ganados por enemigo muerto",   //glory multiplicator
//HELP_FLYING
		"Mientras construyes tu defensa,\n"+
                            "No te olvides de los enemigos voladores", //air attack
//HELP_RESISTANCE        
		"Las criaturas pueden ser más o menos\n"+
                              "resistentes al fuego, magia, etc.", //resistance
//HELP_UPGRADES
		"Las runas aumentan capacidades de las torres.\n"+
        "Ver detalles en el laboratorio de Alquimia",  //runes
//HELP_SHOP       
		"Gasta tus PG para las mejoras en\n"+
        "la Tienda dentro de la Ciudadela",  //shop
//HELP_RANK        
		"Cuando ganas toda la campaña,\n"+
				"avanzas al rango siguiente",     //rank objective
//HELP_CAMPAIGN_DIFFICULTY
		"Cada vez que ganas la campaña\n"+
		"se vuelve más difícil",  //campaign difficulty
//HELP_AI
		"A mayores niveles los enemigos se vuelven más listos,\n"+
			  "intentan buscar el modo más seguro", //help ai
//HELP_PLAY_ON_EXISTING
		"Puedes pasar por cualquier sitio de campaña\n"+
						 "tantas veces como desees",  //play on
						 
//HELP_TRAPS_SLOW_DOWN
		"Usa trampas para retrasar\n"+
                  "enemigos",   //traps
//HELP_CRITICAL_HIT_LUCK
		"Golpes críticos te dan\n"+
               "PG multiplicados y monedas", //critical hit
//HELP_CRITICAL_HIT_DMG        
		"Golpe crítico causa daño\n"+
                   "multiplicado y mata al enemigo", //critical hit 
//HELP_CRITICAL_HIT_MULT
		"Se puede aumentar la tasa crítica\n"+
					"de golpe en la tienda", //critical hit mult
					
//HELP_PLAY_ON_CREATED
		"Puedes jugar Batalla o\n"+
						 "Campaña para ganar PG",
						 
//CURSE_HELP                           
		"Las Fuerzas", //hint nick curse
//ICE_HELP                         
		"de La Luz",   //hint nick ice
//SHOP_HELP                       
		"En la tienda puedes\n"+
                        "cambiar PG por\n"+
                        "mejoras, recetas, etc.",    //hint nick shop
						
//CONTROLS_HELP2              
		"Arrastrar una torre al campo para\n"+
        "construirla. \n"+
        "Torre de Ballestas y la Catapulta\n"+
        "les causan daño a los enemigos.\n"+
        "Torre de agua santa les atrasan",   //hint build
					 
//CONTROLS_HELP3
		"Selecciona una torre para mejorar,\n"+ //hint updt
        "vender o adjuntar una runa", //hint upgrade
//CONTROLS_HELP8
		 "pulsa este botón para mejorar torre",   //hint update
//CONTROLS_HELP9
		 "Pulsa este botón si quiere vender\n"+
         "la torre",      //hint sell
//CONTROLS_HELP10
		 "Puede adjuntar una runa\n"+//hint attach rin"
         "a la torre para aumentar\n"+
         "su poder, alcance, etc.",// "rune to boost power,\n"+
		                  //"range, etc.",
						  
//CRAFT_HELP
		 "Genial!  Puede crear\n"+
                "más runas en el Lab de\n"+
                "Alquimia en la Cuidadela", //hint run
						
//LAB_HELP1
		 "El Lab de Alquimia está\n"+
                 "dentro de la Cuidadela", //hint citad
//LAB_HELP2
		"Hay 3 edificios en la Ciudadela.\n"+ //hint to lab
                 "Pulsa un botón para entrar en uno (de ellos)",   //hint Lab
//LAB_HELP3 
		 "Puede crear runas aqui.\n"+
         "Runas se usan para mejorar torres.\n"+
         "Recetas de runas están a la izquierda. \n"+
         "Puede desbloquear más recetas en\n"+
         "la Tienda", //hintRuneaction
						
//LAB_HELP4
		 "Necesita artefactos y puntos\n"+
                 "de Gloria para crear una runa.\n"+
                 "Recibe varios artefactos\n"+
                 "por cada victoria\n"+
                 "y puntos de Gloria\n"+
                 "por cada batalla", //power craft
						
//LAB_HELP5
		 "Si tiene bastante de ellos,\n"+
                 "pulsa el botón \"Crear\"",   //use existing
//LAB_HELP6
		 "Tambien puede desintegrar las runas\n"+
                  "utilizando el botón \"Dividir\"", //destr craft
						
//LAB_HELP7
		 "Los más premios que tenga,\n"+
					  "la mayor ganancia de GP obtiene",
//LAB_HELP8
		 "Puede escalar la vista del mapa\n"+
                "mediante el botón de lupa",
    		
//CONTROLS_HELP11
		"Unidad Enemiga ha llegado a su\n"+
                   "base!  Pierde un corazón", //hint enemy
        				 
//CONTROLS_HELP12
		"No deje que obtengan\n"+
									   "todos sus corazones!", //hint not enemy
						 
//CONTROLS_HELP13
		"Algunas unidades son inmunes a\n"+
				  "algunos tipos de armas.\n"+
                  "Los demonios de fuego son inmunes\n"+
                  "al fuego.  Vea \"Ayuda\" para obtener\n"+
                  "más información",//hint bestiaryl
                									 
//CONTROLS_HELP14
		 "Algunos tipos de torre pueden\n"+
                 "neutralizar efectos de otras torres.\n"+
                 "Por lo tanto, el hielo apaga el fuego\n"+
                 "Sin embargo,algunos tipos pueden\n"+
                 "fortalecer efectos de la otra.\n"+
                 "Por lo tanto, el aceite y el fuego\n"+
                 "provocan un incendio más fuerte", //hint towers
						 
//CONTROLS_HELP15
		 "Puede continuar con la última\n"+
                  "batalla al pulsar este botón",   //hint cont wave
				
//CONTROLS_HELP_OUYA    
		"Utiliza el joystick a la izquierda para moverte en el mapa.\n"+
		"Build/upgrade (construir/actalizaci\u00f3n)\n"+
		"Mantenga pulsado el botón \"O\" para abrir el menú,\n"+
		"eliga un objeto con el joystick a la izquierda y libera\n"+
	    "el but\u00f3n \"O\", después libera el joystick.\n"+
		"El botón \"U\" cambia la velocidad del juego.\n"+
							"El botón \"Y\" significa \"Pausa\".\n"+
		"Utiliza el \"Bumper\" o el \"Trigger\" a la izquierda\n"+
   	    "para ampliar o reducir el mapa",
				
//LICENSING_HELP_HUD_MESSAGE_GET_FULL   
		"",
						 
//LICENSING_HELP_HUD_MESSAGE_AIR 
		"No hay unidades de vuelo en este\n"+
        "mapa. Las torres anti-aerea puras\n"+
        "son discapacitados.",	
//LICENSING_HELP_HUD_MESSAGE_LIMIT_CRAFT 
		"Restringido a 5 en la versión gratuita.",
				
//LICENSING_HELP_HUD_MESSAGE_WAITING_NEW_MAPS 
		"La versión completa estará\n"+
                "disponible muy pronto,\n"+
                "para ver gamestudio.example noticias frescas!",
				
//LICENSING_HOW_TO_UNLOCK 
		"Pasar todas las misiones de la Campaña\n"+
                                  "para obtener el siguiente rango (Objetivo)\n"+
                                  "y para obtener el Premio.",  //licensing how to unlock
//LICENSING_HELP_GOOGLE_NO_SHOP 
		"Nos cuenta que muchos juegos se ejecutan correctamente en SGS2/Atrix sin sonido, solo (a causa de errores de firmware).\nSi tienes problemas de estabilidad durante el juego, tratar de desactivar el sonido (ver Configuración).",
				
//MESSAGE_SHURE                   
		"Vas a cambiar perfiles Quiere continuar?",
//MESSAGE_PROFILE_CURRENT        
		"Avanzada",
//MESSAGE_PROFILE_OTHER         
		"Casual",
//TOWERS_DETAILS_PROFILE_TITLE    
		"Selecciona perfil de dificultad",
		
//TOWERS_DETAILS_PROFILE_DIFFICULTY
		"Dificultad",
//TOWERS_DETAILS_PROFILE_PROGRESS
		"Índice de gloria",
//TOWERS_DETAILS_PROFILE_GLORY_INDEX
		"Rango",
//UNIVERSAL_LEVEL_INDEX                  
		"%d",
		
//UNIVERSAL_GLORY_INDEX      
		"%d",
	
//MESSAGE_PROFILE_TITLE                   
		"Perfil de dificultad",
//MESSAGE_PROFILE                     
		"El juego tiene dos perfiles distintos.\n"+
		"Para juegos avanzados (difícil) y\n"+
		"casuales (fácil).\n"+
		"Perfil casual es activado por defecto\n"+
		"pero se puede cambiar a otro y ambos\n"+
		"perfiles serán guardados.\n"+
		"Versiones anteriores del juego solo\n"+
		"tenian un perfil, llamado \"avanzada\".", //profile message
		
//MESSAGE_MAPS_INFO                
		"Presta atención a: Sí has comprado antes los mapas sumplementarios para \"Myth Defense\", por favor los tienes que instalar y reañadir al juego.",
//WAIT_SCREEN_MESSAGE 
		"Por favor, espera",
//DIRECT_ERROR_NO_CONNECTION
		"Error de la red",
//DIRECT_ERROR_DOWNLOAD_FROM_SERVER   
		"Error de la red: servidor de almacén",	
//ANNOCUNT_JOYSTICK_NO
		"No muestres los consejos del joystick",
		
//ANNOUNCEMENT_TOWERS_MENU1 ^5 - nav keys, ^9Rc red circle
		"^5/^7 cursor   |   ^6 lista de scroll   |   ^0 acción   |   ^3 atrás",  
//ANNOUNCEMENT_TOWERS_MENU2
		"^4 salir", //leave
//ANNOUNCEMENT_GAMEPLAY_MENU1
		"^5/^7 cursor   |   ^0 acción",
//ANNOUNCEMENT_GAMEPLAY_MENU2
		"^4 salir", //leave
//ANNOUNCEMENT_GAMEPLAY_MENU3
		"^5/^7 cursor | ^1 velocidad | ^2 pausado | ^4 menú",
//OUYA_MESSAGE_BUILD_START1
		"construir/actualizar:  @mantenga ^0 + ^5 + @suelte ^0",
//OUYA_MESSAGE_BUILD_START2
		"^5 cursor   |   ^0 acción",
//OUYA_MESSAGE_BUILD_START3
		"^3 cancelar",
//OUYA_MESSAGE_BUILD_START4
		"^9^10 zoom",//zoom
//OUYA_MESSAGE_BUILD_START5
		" ",
//OUYA_MESSAGE_BUILD_FINISH1
		"^5/^7 cursor   |   ^6 lista de scroll   |   ^0 acción",
//OUYA_MESSAGE_BUILD_FINISH2
		"^3 atrás"
	};
}
