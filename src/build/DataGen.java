import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import javax.imageio.ImageIO;

/**
 * Writes the game's data files: /table.raw, the bundle /res.raw and the string tables
 * /sr.ini, /sr_en.ini ... /sr_es.ini. Run by the Maven build (generate-resources), or by hand:
 * java src/build/DataGen.java target/classes
 * Layouts are those GameMidlet, GameScreen and ArrayUtil read. Each section below is plain data.
 */
public class DataGen {

    // ---------------------------------------------------------------- strings
    // One table per language: "id text" lines. ^ is a line break, ~ a space that never breaks.
    // An id a language leaves out gets the English text. Accents are written as Unicode escapes.
    static final String[] LANGUAGES = {"en", "fr", "it", "de", "es"};

    /**
     * ini() loads this table first for every language, so its ids are the full set. An id found
     * only here, such as 1040-1044 or 1074-1086, reads in English in every file.
     */
    static final String EN = """
        1000 Loading...
        1001 Please wait...
        1002 Options
        1003 Select level
        1004 Language
        1005 Sound
        1006 About
        1007 the Shore
        1008 the Forest
        1009 the Caves
        1010 the Peaks
        1011 the Glacier
        1012 the Clouds
        1013 You have cleared %A.^Now on to %B!
        1014 You have cleared every world. Well done!
        1015 Help
        1016 Quit
        1017 Main menu
        1018 Paused
        1019 Play
        1020 Well done!
        1021 Continue
        1022 Resume
        1023 Restart
        1025 Sounds: %N
        1026 Back
        1027 Next
        1028 Select
        1029 OK
        1030 Game paused
        1031 Music: %N
        1032 Hints: %N
        1033 Reset progress
        1034 on
        1035 off
        1036 Yes
        1037 No
        1038 Erase all progress?
        1039 Progress erased.
        1040 English
        1041 Fran\u00e7ais
        1042 Italiano
        1043 Deutsch
        1044 Espa\u00f1ol
        1045 Press 5 to go on.
        1046 Turn the sound on?
        1047 A puzzle of falling pieces and climbing walkers.^^Version 1.0
        1048 Pieces made of triangle halves fall into the well. Stack them into slopes and steps so the walkers can climb to the exit before the water rises.^^Move a piece with 4 and 6. Turn it with 2 or 5. Hold 8 to drop it faster.^^The soft key opens the menu: pause, restart the level or leave the game.
        1049 Walkers go their own way and climb a step of one cell. A walker that reaches the exit is safe; one the water catches is lost.
        1050 Some levels hold items. When a walker picks one up you get a bonus, such as a special piece.
        1051 Each level keeps your best score and time. Clear a level to open the next one.
        1052 Quit the game?
        1053 Level %N
        1054 Best results
        1055 Score
        1056 Time
        1057 Bring every walker to the exit.
        1058 Bring the walkers to the exit.
        1059 Bring enough walkers home.
        1060 Keep the walkers out of the water.
        1061 Reach the exit.
        1062 Climb as high as you can!
        1063 How high can you climb?
        1064 Guide the walkers home.
        1065 Walkers home
        1066 Walkers lost
        1067 Score
        1068 Bonus
        1069 Bonus points!
        1070 Small piece next!
        1071 Same piece again!
        1072 Switch!
        1073 Walkers wait!
        1074 Checkpoint 1!
        1075 Checkpoint 2!
        1076 Checkpoint 3!
        1077 Checkpoint 4!
        1078 Checkpoint 5!
        1079 Checkpoint 6!
        1080 Checkpoint 7!
        1081 Checkpoint 8!
        1082 Checkpoint 9!
        1083 Checkpoint 10!
        1084 Checkpoint 11!
        1085 Checkpoint 12!
        1086 Checkpoint 13!
        1087 Lift!
        1088 Faster!
        1126 Restart this level?
        1156 Menu
        """;

    static final String FR = """
        1000 Chargement...
        1001 Patientez...
        1002 Options
        1003 Choix du niveau
        1004 Langue
        1005 Son
        1006 \u00c0 propos
        1007 la Plage
        1008 la For\u00eat
        1009 les Grottes
        1010 les Sommets
        1011 le Glacier
        1012 les Nuages
        1013 Vous avez fini %A.^En route pour %B !
        1014 Vous avez fini tous les mondes. Bravo !
        1015 Aide
        1016 Quitter
        1017 Menu principal
        1018 Pause
        1019 Jouer
        1020 Bravo !
        1021 Continuer
        1022 Reprendre
        1023 Recommencer
        1025 Sons : %N
        1026 Retour
        1027 Suite
        1028 Choisir
        1029 OK
        1030 Jeu en pause
        1031 Musique : %N
        1032 Conseils : %N
        1033 Effacer
        1034 oui
        1035 non
        1036 Oui
        1037 Non
        1038 Effacer toute la progression ?
        1039 Progression effac\u00e9e.
        1045 Appuyez sur 5.
        1046 Activer le son ?
        1047 Un puzzle de pi\u00e8ces qui tombent et de marcheurs qui grimpent.^^Version 1.0
        1048 Des pi\u00e8ces faites de demi-cases tombent dans le puits. Empilez-les en pentes et en marches pour que les marcheurs grimpent jusqu'\u00e0 la sortie avant que l'eau monte.^^4 et 6 d\u00e9placent la pi\u00e8ce, 2 ou 5 la tournent, 8 la fait tomber plus vite.^^La touche menu permet de faire une pause, de recommencer ou de quitter.
        1049 Les marcheurs vont seuls et montent une marche d'une case. Un marcheur qui atteint la sortie est sauv\u00e9 ; l'eau emporte les autres.
        1050 Certains niveaux cachent des objets. Un marcheur qui en ramasse un vous donne un bonus.
        1051 Chaque niveau garde votre meilleur score et temps. Finissez un niveau pour ouvrir le suivant.
        1052 Quitter le jeu ?
        1053 Niveau %N
        1054 Meilleurs r\u00e9sultats
        1055 Score
        1056 Temps
        1057 Menez tous les marcheurs \u00e0 la sortie.
        1058 Menez les marcheurs \u00e0 la sortie.
        1059 Sauvez assez de marcheurs.
        1060 Gardez les marcheurs hors de l'eau.
        1061 Atteignez la sortie.
        1062 Grimpez le plus haut possible !
        1063 Jusqu'o\u00f9 grimperez-vous ?
        1064 Guidez les marcheurs.
        1065 Marcheurs sauv\u00e9s
        1066 Marcheurs perdus
        1067 Score
        1068 Bonus
        1069 Points en plus !
        1070 Petite pi\u00e8ce !
        1071 Encore la m\u00eame pi\u00e8ce !
        1072 Levier !
        1073 Les marcheurs attendent !
        1087 Ascenseur !
        1088 Plus vite !
        1126 Recommencer ce niveau ?
        1156 Menu
        """;

    static final String IT = """
        1000 Caricamento...
        1001 Attendere...
        1002 Opzioni
        1003 Scegli livello
        1004 Lingua
        1005 Audio
        1006 Info
        1007 la Spiaggia
        1008 il Bosco
        1009 le Grotte
        1010 le Vette
        1011 il Ghiacciaio
        1012 le Nuvole
        1013 Hai finito %A.^Ora tocca a %B!
        1014 Hai finito tutti i mondi. Bravo!
        1015 Aiuto
        1016 Esci
        1017 Menu principale
        1018 Pausa
        1019 Gioca
        1020 Bravo!
        1021 Continua
        1022 Riprendi
        1023 Ricomincia
        1025 Suoni: %N
        1026 Indietro
        1027 Avanti
        1028 Scegli
        1029 OK
        1030 Gioco in pausa
        1031 Musica: %N
        1032 Consigli: %N
        1033 Azzera
        1034 s\u00ec
        1035 no
        1036 S\u00ec
        1037 No
        1038 Cancellare tutti i progressi?
        1039 Progressi cancellati.
        1045 Premi 5.
        1046 Attivare l'audio?
        1047 Un puzzle di pezzi che cadono e di omini che salgono.^^Versione 1.0
        1048 Pezzi fatti di mezze caselle cadono nel pozzo. Impilali in pendii e gradini perch\u00e9 gli omini salgano fino all'uscita prima che l'acqua salga.^^4 e 6 spostano il pezzo, 2 o 5 lo ruotano, 8 lo fa cadere pi\u00f9 in fretta.^^Il tasto menu serve per la pausa, per ricominciare o per uscire.
        1049 Gli omini vanno da soli e salgono un gradino di una casella. Chi raggiunge l'uscita \u00e8 salvo; chi finisce in acqua \u00e8 perso.
        1050 Alcuni livelli hanno oggetti. Un omino che ne raccoglie uno ti d\u00e0 un bonus.
        1051 Ogni livello tiene il punteggio e il tempo migliori. Finisci un livello per aprire il successivo.
        1052 Uscire dal gioco?
        1053 Livello %N
        1054 Risultati migliori
        1055 Punti
        1056 Tempo
        1057 Porta tutti gli omini all'uscita.
        1058 Porta gli omini all'uscita.
        1059 Salva abbastanza omini.
        1060 Tieni gli omini fuori dall'acqua.
        1061 Raggiungi l'uscita.
        1062 Sali pi\u00f9 in alto che puoi!
        1063 Fin dove salirai?
        1064 Guida gli omini a casa.
        1065 Omini salvi
        1066 Omini persi
        1067 Punti
        1068 Bonus
        1069 Punti extra!
        1070 Pezzo piccolo!
        1071 Ancora lo stesso pezzo!
        1072 Leva!
        1073 Gli omini aspettano!
        1087 Ascensore!
        1088 Pi\u00f9 veloce!
        1126 Ricominciare il livello?
        1156 Menu
        """;

    static final String DE = """
        1000 Laden...
        1001 Bitte warten...
        1002 Optionen
        1003 Level w\u00e4hlen
        1004 Sprache
        1005 Ton
        1006 \u00dcber
        1007 den Strand
        1008 den Wald
        1009 die H\u00f6hlen
        1010 die Gipfel
        1011 den Gletscher
        1012 die Wolken
        1013 Du hast %A geschafft.^Weiter geht es in %B!
        1014 Du hast alle Welten geschafft. Bravo!
        1015 Hilfe
        1016 Beenden
        1017 Hauptmen\u00fc
        1018 Pause
        1019 Spielen
        1020 Bravo!
        1021 Weiter
        1022 Fortsetzen
        1023 Neustart
        1025 Kl\u00e4nge: %N
        1026 Zur\u00fcck
        1027 Weiter
        1028 W\u00e4hlen
        1029 OK
        1030 Spiel pausiert
        1031 Musik: %N
        1032 Tipps: %N
        1033 Zur\u00fccksetzen
        1034 an
        1035 aus
        1036 Ja
        1037 Nein
        1038 Den ganzen Fortschritt l\u00f6schen?
        1039 Fortschritt gel\u00f6scht.
        1045 Dr\u00fccke 5.
        1046 Ton einschalten?
        1047 Ein Puzzle mit fallenden Teilen und kletternden Wanderern.^^Version 1.0
        1048 Teile aus halben Dreiecksfeldern fallen in den Schacht. Staple sie zu H\u00e4ngen und Stufen, damit die Wanderer zum Ausgang klettern, bevor das Wasser steigt.^^4 und 6 schieben das Teil, 2 oder 5 drehen es, 8 l\u00e4sst es schneller fallen.^^Die Men\u00fctaste h\u00e4lt an, startet den Level neu oder beendet das Spiel.
        1049 Wanderer laufen von selbst und steigen eine Stufe von einem Feld. Wer den Ausgang erreicht, ist gerettet; wen das Wasser erwischt, ist verloren.
        1050 Manche Level haben Gegenst\u00e4nde. Hebt ein Wanderer einen auf, gibt es einen Bonus.
        1051 Jeder Level merkt sich Bestpunkte und Bestzeit. Schaffe einen Level, um den n\u00e4chsten zu \u00f6ffnen.
        1052 Spiel beenden?
        1053 Level %N
        1054 Beste Ergebnisse
        1055 Punkte
        1056 Zeit
        1057 Bring alle Wanderer zum Ausgang.
        1058 Bring die Wanderer zum Ausgang.
        1059 Rette genug Wanderer.
        1060 Halte die Wanderer vom Wasser fern.
        1061 Erreiche den Ausgang.
        1062 Kletter so hoch du kannst!
        1063 Wie hoch kommst du?
        1064 F\u00fchre die Wanderer heim.
        1065 Gerettet
        1066 Verloren
        1067 Punkte
        1068 Bonus
        1069 Extrapunkte!
        1070 Kleines Teil!
        1071 Nochmal das gleiche Teil!
        1072 Schalter!
        1073 Die Wanderer warten!
        1087 Aufzug!
        1088 Schneller!
        1126 Level neu starten?
        1156 Men\u00fc
        """;

    static final String ES = """
        1000 Cargando...
        1001 Espera...
        1002 Opciones
        1003 Elige nivel
        1004 Idioma
        1005 Sonido
        1006 Acerca de
        1007 la Playa
        1008 el Bosque
        1009 las Cuevas
        1010 las Cumbres
        1011 el Glaciar
        1012 las Nubes
        1013 Has superado %A.^\u00a1Ahora a por %B!
        1014 Has superado todos los mundos. \u00a1Bravo!
        1015 Ayuda
        1016 Salir
        1017 Men\u00fa principal
        1018 Pausa
        1019 Jugar
        1020 \u00a1Bravo!
        1021 Continuar
        1022 Seguir
        1023 Reiniciar
        1025 Sonidos: %N
        1026 Atr\u00e1s
        1027 Sigue
        1028 Elegir
        1029 OK
        1030 Juego en pausa
        1031 M\u00fasica: %N
        1032 Consejos: %N
        1033 Borrar
        1034 s\u00ed
        1035 no
        1036 S\u00ed
        1037 No
        1038 \u00bfBorrar todo el progreso?
        1039 Progreso borrado.
        1045 Pulsa 5.
        1046 \u00bfActivar el sonido?
        1047 Un puzle de piezas que caen y caminantes que trepan.^^Versi\u00f3n 1.0
        1048 Piezas hechas de medias casillas caen al pozo. Ap\u00edlalas en rampas y escalones para que los caminantes suban a la salida antes de que suba el agua.^^4 y 6 mueven la pieza, 2 o 5 la giran, 8 la hace caer m\u00e1s r\u00e1pido.^^La tecla de men\u00fa pausa, reinicia el nivel o sale del juego.
        1049 Los caminantes van solos y suben un escal\u00f3n de una casilla. Quien llega a la salida se salva; a quien alcanza el agua se pierde.
        1050 Algunos niveles tienen objetos. Si un caminante recoge uno, ganas un premio.
        1051 Cada nivel guarda tu mejor puntuaci\u00f3n y tiempo. Supera un nivel para abrir el siguiente.
        1052 \u00bfSalir del juego?
        1053 Nivel %N
        1054 Mejores resultados
        1055 Puntos
        1056 Tiempo
        1057 Lleva a todos a la salida.
        1058 Lleva a los caminantes a la salida.
        1059 Salva a bastantes caminantes.
        1060 Aleja a los caminantes del agua.
        1061 Llega a la salida.
        1062 \u00a1Sube todo lo que puedas!
        1063 \u00bfHasta d\u00f3nde subir\u00e1s?
        1064 Gu\u00eda a los caminantes.
        1065 Salvados
        1066 Perdidos
        1067 Puntos
        1068 Premio
        1069 \u00a1Puntos extra!
        1070 \u00a1Pieza peque\u00f1a!
        1071 \u00a1Otra vez la misma pieza!
        1072 \u00a1Palanca!
        1073 \u00a1Los caminantes esperan!
        1087 \u00a1Ascensor!
        1088 \u00a1M\u00e1s r\u00e1pido!
        1126 \u00bfReiniciar el nivel?
        1156 Men\u00fa
        """;

    /**
     * The order must match LANGUAGES, since ini(i) pairs TABLES[i] with LANGUAGES[i]. Index 0 is
     * also the base and sr.ini.
     */
    static final String[] TABLES = {EN, FR, IT, DE, ES};

    // Level names, strings 1089-1125 (level 1 to 37), the same in every language.
    static final String[] LEVEL_NAMES = {
        "First Steps", "Low Tide", "Sandcastle", "Rock Pools", "The Pier", "Dunes", "Lighthouse",
        "Tall Trees", "Mossy Logs", "Mushrooms", "The Clearing", "Old Oak", "Brambles", "Treetops",
        "Dark Hole", "Crystals", "Echoes", "Stalactites", "Deep Well", "Bat Roost", "Lantern",
        "Foothills", "Goat Path", "Rockslide", "High Pass", "Cliff Edge", "Eagle Nest", "Summit",
        "Thin Ice", "Snowdrift", "Ice Cave", "Frozen Lake", "Blizzard", "Crevasse", "Ice Palace",
        "Cloud Castle", "Endless Tower"};

    // ---------------------------------------------------------------- menus (table 185)
    // Screen types (flags bits 0-7): a plain list, a text page (its row 0 is [text id, 1]), the
    // level picker, the main menu (its first row is dropped), the in-game menu, the language list.
    static final int LIST = 0, TEXT = 3, PICKER = 16, MAIN = 18, INGAME = 19, LANGS = 20;
    // KEYS: select and back soft keys; SOFTKEYS: two soft-key rows follow the rows; NOHISTORY:
    // back skips the screen.
    static final int KEYS = 0x100, SOFTKEYS = 0x200, NOHISTORY = 0x1000;
    // Row flags: %N in the label shows setting 0, 1 or 5 as on or off.
    static final int SHOW0 = 16, SHOW1 = 32, SHOW5 = 64;
    // Events: GO|s goes to screen s, BACK to the screen before, EXIT quits, ACT|k is action k
    // (3/4/6 toggle setting 0/1/5, 7 reset progress, 16/17 start or resume, 18 restart level,
    // 19 language chosen, 22 main menu).
    static final int GO = 0x40000, BACK = 0x80000, EXIT = 0x800000, ACT = 0x40000000;
    /**
     * The in-game menu at 164 takes 4 + 5 × 4 = 24 ints, so options start at 188. Growing any
     * screen before it means moving this and every GO that names a later screen.
     */
    static final int OPTIONS = 188;

    /**
     * Events name screens by offset, so GO | 24 is the level picker. Each screen row must hold
     * exactly 1 + 4 + 4 × rows ints, plus 8 with SOFTKEYS, or menus() stops the build.
     */
    static final int[][] MENUS = {
        // offset, title, flags, row count, default row; then each row: label, row flags, 0, event
        {0, 1033, TEXT, 1, 0,           1038, 1, 0, 0},         // reset progress? yes: ACT|7
        {8, 1023, TEXT, 1, 0,           1126, 1, 0, 0},         // restart level? yes: ACT|17
        {16, 1033, TEXT, 1, 0,          1039, 1, 0, 0},         // progress erased; OK: main menu
        {24, 1003, PICKER, 0, 0},                               // level picker
        {28, 1004, LANGS | KEYS, 5, 0,                          // language list, in LANGUAGES order
            1040, 0, 0, ACT | 19,
            1041, 0, 0, ACT | 19,
            1042, 0, 0, ACT | 19,
            1043, 0, 0, ACT | 19,
            1044, 0, 0, ACT | 19},
        {52, 1005, TEXT | NOHISTORY, 1, 0, 1046, 1, 0, 0},      // sound on? yes / no
        {80, 1006, TEXT, 1, 0,          1047, 1, 0, 0},         // about
        {88, 1015, TEXT, 1, 0,          1048, 1, 0, 0},         // help pages: next goes to 96,
        {96, 1015, TEXT, 1, 0,          1049, 1, 0, 0},         // 104, 112, then the menu
        {104, 1015, TEXT, 1, 0,         1050, 1, 0, 0},
        {112, 1015, TEXT, 1, 0,         1051, 1, 0, 0},
        {120, 1016, TEXT, 1, 0,         1052, 1, 0, 0},         // quit? yes: EXIT
        {128, 1020, TEXT, 1, 0,         1013, 1, 0, 0},         // world cleared (text from 1013)
        {136, 1017, MAIN | KEYS, 6, 0,                          // main menu
            1021, 0, 0, ACT | 16,                               // (dropped)
            1019, 0, 0, GO | 24,
            1002, 0, 0, GO | OPTIONS,
            1006, 0, 0, GO | 80,
            1015, 0, 0, GO | 88,                                // help is row 3 here and below
            1016, 0, 0, GO | 120},
        {164, 1018, INGAME | KEYS, 5, 0,                        // in-game menu
            1022, 0, 0, ACT | 17,
            1023, 0, 0, ACT | 18,
            1002, 0, 0, GO | OPTIONS,
            1015, 0, 0, GO | 88,
            1017, 0, 0, ACT | 22},
        {OPTIONS, 1002, LIST | KEYS, 5, 0,                      // options
            1025, SHOW0, 0, ACT | 3,
            1031, SHOW1, 0, ACT | 4,
            1032, SHOW5, 0, ACT | 6,
            1004, 0, 0, GO | 28,
            1033, 0, 0, GO | 0},
    };

    // ---------------------------------------------------------------- images 132-165
    // id, frame width, frame height, frames across, frames down, colour (ARGB). Each frame is a
    // plain framed box; 163 and 165 are drawn in code below.
    static final int[][] IMAGES = {
        {132, 132, 176, 1, 1, 0xFF203860},  // splash
        {133, 120, 48, 1, 1, 0xFF3060A0},   // title, drops in
        {134, 132, 176, 1, 1, 0xFF80A0C0},  // world backdrops 1-5
        {135, 132, 176, 1, 1, 0xFF60A060},
        {136, 132, 176, 1, 1, 0xFF706050},
        {137, 132, 176, 1, 1, 0xFF909090},
        {138, 132, 176, 1, 1, 0xFFC0D0E0},
        {139, 12, 16, 2, 1, 0xFFE0E040},    // goal marker, 2 frames
        {140, 12, 12, 4, 1, 0xFFE08020},    // pickup, 4 frames
        {141, 16, 12, 3, 1, 0xFFA0A0A0},    // carrier: idle, two carrying frames
        {142, 6, 6, 1, 2, 0xFFFF0000},      // path corners
        {143, 4, 4, 1, 2, 0xFFFF0000},      // path straights
        {144, 6, 9, 11, 1, 0xFFFFFFFF},     // digits 0-9 and one more
        {145, 9, 9, 1, 1, 0xFF40C040},      // goal cell icon
        {146, 7, 8, 2, 1, 0xFFFFFF00},      // side arrows
        {147, 9, 6, 1, 1, 0xFFFFFF00},      // off-screen arrow
        {148, 16, 10, 1, 1, 0xFF806040},    // platform tile
        {149, 9, 9, 3, 1, 0xFF806040},      // platform ends and middle
        {150, 9, 9, 1, 1, 0xFF8080FF},      // special cells
        {151, 9, 9, 1, 1, 0xFF80FF80},
        {152, 9, 9, 1, 1, 0xFFFF8080},
        {153, 9, 9, 1, 1, 0xFFFFFF80},
        {154, 10, 10, 4, 1, 0xFFC0C0C0},    // special piece icons
        {155, 8, 8, 1, 1, 0xFFFF4040},      // water warning
        {156, 8, 10, 1, 1, 0xFF4080FF},     // HUD icons
        {157, 9, 12, 1, 1, 0xFF4080FF},
        {158, 10, 12, 1, 1, 0xFF4080FF},
        {159, 7, 5, 2, 1, 0xFFFFFFFF},      // scroll arrow up, 2 frames
        {160, 7, 5, 2, 1, 0xFFFFFFFF},      // scroll arrow down, 2 frames
        {161, 6, 9, 1, 1, 0xFFFFFFFF},      // level picker arrows
        {162, 6, 9, 1, 1, 0xFFFFFFFF},
        {163, 16, 64, 1, 1, 0},             // water band: palette indices 0-3 (see waterBand)
        {165, 16, 8, 1, 6, 0},              // water surface, 6 wave steps (see waterSurface)
    };

    // ---------------------------------------------------------------- other tables
    // 164: the water palette of each world, 4 ARGB colours: deep (also the fill below), mid,
    // light, foam.
    static final int[] PALETTES = {
        0xFF10306A, 0xFF2050A0, 0xFF3070C0, 0xFF80B0E0,
        0xFF104020, 0xFF206040, 0xFF308060, 0xFF80C0A0,
        0xFF301840, 0xFF502870, 0xFF7040A0, 0xFFB090D0,
        0xFF103838, 0xFF205858, 0xFF307878, 0xFF80C0C0,
        0xFF501008, 0xFF802010, 0xFFB03020, 0xFFF0A060};
    // 180: sky colour of each world (RGB).
    static final int[] SKIES = {0x90C8F0, 0xA0D8A0, 0x403848, 0xB0C0D8, 0xD8E8F8};
    // 179: cell size in pixels for the three piece scales (the board uses scale 2, 9 px).
    static final int[] CELL_SIZES = {3, 4, 9};
    // 128: per carrier kind (resource 141 is kind 0): frame rows, frame columns, anchor x, y.
    static final byte[] CARRIERS = {1, 3, 8, 12, 1, 3, 8, 12};
    // 184: font spec, face | style | size (8 small, 0 medium, 16 large).
    static final int FONT = 8;
    // 182: result pages of 5 ints: what rows 0-2 show (1 level name, 64 score, ...), the next
    // page's mode (bit 31: a key confirms and ends the level), a wait in ms. The code jumps to
    // offsets 0, 25, 120 and 160 (and mode * 5); unlisted pages are zero.
    static final int[][] RESULTS = {
        {0,   0x400, 0, 0, 0x10000, 0},
        {25,  0x40, 1, 0x40, 6, -1},
        {30,  0, 0x80, 0x40, 7, -2},
        {35,  0x100, 0x40, 0x100, 0x80000007, 0},
        {120, 0x100, 1, 0x100, 0x80000018, 0},
        {160, 0x120, 0x20, 0x100, 0x80000020, 0},   // drowned: "Walkers lost", their icons
    };
    /**
     * 35 pages of 5 ints make 175 ints. The last page listed, at 160, ends at 165.
     */
    static final int RESULT_PAGES = 35;
    // 183: loading steps per load, for the progress bar: [0] the boot load, [1 + n] level n.
    static final int LEVEL_LOAD_STEPS = 40;
    // 129-131: sounds, each a short silent WAV, length in ms.
    static final int[][] SOUNDS = {{129, 100}, {130, 300}, {131, 300}};

    // ---------------------------------------------------------------- walkers (166-175)
    // Images of walker frames: width, height, colour.
    static final int[][] WALKER_IMAGES = {{9, 12, 0xFFF0C030}};
    // Shapes: image, dx, dy (the image is drawn dx left of and dy above the walker's position).
    static final int[][] WALKER_SHAPES = {{0, 0, 12}};
    // Definitions, index = id (the code tests both): id, step time (10 ms units), dx, dy moved
    // per frame, then one shape per frame. Any definition can be switched to from any other.
    // index: {id, flags, frames, step, dx, dy, follow-up index, groups-target or -1}
    static final int[][] WALKERS = new int[48][];
    static {
        // Every index starts with its own id, one frame, step 10, no move, follow-up 0 and no
        // group. The lines below replace some of these.
        for (int i = 0; i < 48; i++) WALKERS[i] = new int[] {i, 0, 1, 10, 0, 0, 0, -1};
        // Indices 0-3 take ids 44-47, while indices 44-47 get ids 3, 1, 2 and 11 below.
        for (int i = 0; i < 4; i++) WALKERS[i][0] = 44 + i;      // solid kind: unused
        WALKERS[11] = new int[] {0, 0, 1, 10, 0, 0, 0, 5};        // stand; own group -> 5
        WALKERS[44] = new int[] {3, 0, 4, 10, 1, 0, 0, -1};       // walk right
        WALKERS[4]  = new int[] {4, 0, 4, 10, -1, 0, 0, -1};      // walk left
        WALKERS[16] = new int[] {16, 0, 2, 5, 0, 2, 0, -1};       // fall
        // Follow-up 16 is the fall at index 16.
        WALKERS[15] = new int[] {15, 1, 9, 7, 0, 0, 16, -1};      // carried: flies, then falls
        WALKERS[8]  = new int[] {8, 1, 1, 1, 0, 0, 11, -1};       // climb up one row, then stand
        WALKERS[9]  = new int[] {9, 1, 1, 1, 0, 0, 11, -1};       // climb down one row, then stand
        WALKERS[5]  = new int[] {5, 0, 2, 10, 0, 0, 0, -1};       // at the exit
        WALKERS[6]  = new int[] {6, 1, 4, 10, 0, 0, 7, -1};       // going in, then 7
        for (int i : new int[] {22, 23, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43})
            WALKERS[i] = new int[] {i, 1, 4, 10, 0, 0, 11, -1};  // idle and peek: play, then stand
        WALKERS[45] = new int[] {1, 0, 1, 10, 0, 0, 0, -1};
        WALKERS[46] = new int[] {2, 0, 1, 10, 0, 0, 0, -1};
        WALKERS[47] = new int[] {11, 0, 1, 10, 0, 0, 0, -1};
    }
    // Beyond the walk: hanging walkers (the code's solid kind, indices 0-3 and ids 12-14) move
    // under blocks, faster under shape 10 and slower under shape 11; id 12 moves on only from
    // index 7, so the rescue (id 7) goes to index 47. The endless level drops new walkers in at
    // index 19, so the first drowning step (id 19) goes to index 26.
    static {
        // Static blocks run in source order, so this block replaces WALKERS[0], [1], [7] and [47]
        // as the block above set them. WALKERS[2] and [3] keep ids 46 and 47 from that block.
        WALKERS[0]  = new int[] {10, 0, 4, 10, -1, 0, 0, -1};     // hang and move left
        WALKERS[1]  = new int[] {11, 0, 4, 10, 1, 0, 0, -1};      // hang and move right
        WALKERS[7]  = new int[] {12, 0, 1, 10, 0, 0, 0, -1};      // hang still
        WALKERS[47] = new int[] {7, 0, 1, 10, 0, 0, 0, -1};       // rescued
        // This edits in place the array made for index 6 in the block above, so its follow-up goes
        // from 7 to 47. It has to run after that array exists.
        WALKERS[6][6] = 47;                                       // going in, then 47
        WALKERS[19] = new int[] {16, 0, 2, 5, 0, 2, 0, -1};       // endless: a new walker drops in
        WALKERS[26] = new int[] {19, 0, 1, 10, 0, 0, 0, -1};      // drowning, first step
    }

    // ---------------------------------------------------------------- levels (176-178)
    // COMMON: blocks every level loads first (176). LEVELS[n]: the blocks of level n (177), or
    // null for no such level (178 then holds -1). A block is {type, its ints...}.
    static final int F = 0x13;
    /**
     * A shape block is type 12, 24 header ints, then room for a 4·w·w grid of which only the first
     * w·w cells are set. The cell count should be a square (1, 4 or 9), since w is its rounded
     * root. For the 2x2 square, w = 2, the block is 41 ints and the cells sit at 25-28.
     */
    static int[] shape(int colour, int pc, int pr, int... cells) {
        int w = (int) Math.round(Math.sqrt(cells.length));
        int[] b = new int[1 + 24 + 4 * w * w];
        // b[1 + k] is header field k, counted after the type word: colour is field 3, pc 5, pr 6,
        // width 7.
        b[0] = 12; b[1 + 3] = colour; b[1 + 5] = pc; b[1 + 6] = pr; b[1 + 7] = w;
        System.arraycopy(cells, 0, b, 25, cells.length);
        return b;
    }
    /**
     * Shapes are numbered by their place here. Pieces, deals and first-piece rows name a shape as
     * 12 << 16 | index, the type word blocks() writes for a shape plus that number, so a new shape
     * goes at the end and reordering changes every level.
     */
    static final int[][] COMMON = {
        shape(0xFFC04030, -1, -1, F),                                   // 0 one square
        shape(0xFF3080C0, -1, -1, F, F, F, F),                          // 1 2x2 square
        shape(0xFF40A040,  1,  1, 0, 0, 0, F, F, F, 0, 0, 0),            // 2 bar of 3
        shape(0xFFC0A020,  1,  1, F, 0, 0, F, 0, 0, F, F, 0),            // 3 L
        shape(0xFFA040C0,  1,  1, 0, 0, 0, F, F, F, 0, F, 0),            // 4 T
        shape(0xFF20A0A0,  1,  1, 0, 0, 0, 0, F, F, F, F, 0),            // 5 S
        shape(0xFFE07010, -1, -1, 0x04),                                // 6 one slope
        shape(0xFF808081, -1, -1, 0, 0x04, 0x04, F),                     // 7 ramp
        shape(0xFFD05090, -1, -1, 0, 0, F, F),                          // 8 bar of 2
        shape(0xFF505050, -1, -1, F),                                   // 9 wall: walkers turn at it
        shape(0xFFE0E0A0, -1, -1, F),                                   // 10 fast: hanging walkers speed up
        shape(0xFF6060A0, -1, -1, F),                                   // 11 slow: hanging walkers slow down
        shape(0x11111111, -1, -1, 0x24),                                // 12 drain: sinks, lowers the water
    };
    /**
     * Example: piece(8, 0, 8, 0) gives {1, 0, 0, 0, 0, 8, 0, 0xC0008, 0, 0}, the bar of 2 at
     * column 8, row 0, not turned.
     */
    static int[] piece(int col, int row, int shape, int rot) {
        return new int[] {1, 0, 0, 0, 0, col, row, 12 << 16 | shape, 0, rot};
    }
    /**
     * The goal row equals goal(12, 2) and the walker row equals walker(0x2001, 2, 2, 11).
     * Positions are in 1/256 of a cell, so 2 * 256 is column 2.
     */
    static final int[][] LEVEL0 = {
        {9, 0, 4, 0, 0, -57, -57, 0, 0, 0, 0, 0, 0},                    // level state
        {15, 0, 0, -512, 10, 2560},                                     // water
        {6, 9, 12 * 256, 3 * 256 - 1, 0},                               // goal on cells 11-12, up a step
        {7, 0x2001, 2 * 256, 2 * 256, 256, 11, 256, 0, 0, 0, 0, 0, 0, 0, 256, 0, -1, 0, 0, 0, 0, -1, 0},
        piece(0, 0, 1, 0), piece(2, 0, 1, 0), piece(4, 0, 1, 0),
        piece(8, 0, 8, 0), piece(8, 1, 8, 0), piece(10, 0, 8, 0), piece(10, 1, 8, 0), piece(12, 0, 8, 0), piece(12, 1, 8, 0), piece(10, 2, 8, 0), piece(12, 2, 8, 0),
        {13, 0, 5, 12 << 16, 20, 12 << 16 | 2, 20, 12 << 16 | 3, 20, 12 << 16 | 4, 20, 12 << 16 | 5, 20},
        {2, 1, 0, 1, 12 << 16 | 1, 0},                                  // first piece: the 2x2
    };
    /**
     * Index n holds level n + 1. The clone() calls below copy only the outer array, so the rows
     * stay shared with LEVEL0 and every level still on it. Replace a row, as they do; writing into
     * a row's ints would change all of those levels at once.
     */
    static final int[][][] LEVELS = new int[37][][];
    static { for (int n = 0; n < 37; n++) LEVELS[n] = LEVEL0;
        // Level 2: the water rises at once and takes the walker after some 11 s; a player who drops
        // the 2x2 at once gets it to the nearer goal (cells 8-9) with about 3 s to spare.
        LEVELS[1] = LEVEL0.clone(); LEVELS[1][1] = new int[] {15, 0, 0, -512, 80, 0};
        // This is a new row again, so LEVEL0's goal is left alone. goal(9, 1) makes the same row.
        LEVELS[1][2] = new int[] {6, 9, 9 * 256, 2 * 256 - 1, 0};
        // Level 11: after 10 s the water rises a row at a time, each step with its sound (129).
        LEVELS[10] = LEVEL0.clone(); LEVELS[10][1] = new int[] {15, 4, 0, -512, 40, 2560}; }

    // ---------------------------------------------------------------- feature levels
    // Levels 3-6 and 8-10 (LEVELS[2..5], [7..9]) each show one kind of record in play; level 36
    // takes its world from its level state and level 37 is the endless one. Shared parts first.
    static final int[] STATE = {9, 0, 4, 0, 0, -57, -57, 0, 0, 0, 0, 0, 0};   // level state, world 4
    /**
     * The last field counts 256 per second: 25600 is 100 s here, the endless 51200 is 200 s,
     * LEVEL0's 2560 is 10 s and 0 means at once. -512 is -2 × 256, two rows down.
     */
    static final int[] SLOW_WATER = {15, 0, 0, -512, 10, 25600};            // two rows down, rises after 100 s
    /**
     * Seven 2x2 squares at even columns 0-12 cover columns 0-13.
     */
    static final int[][] FLOOR = {                                          // 2x2 squares, rows 0-1
        piece(0, 0, 1, 0), piece(2, 0, 1, 0), piece(4, 0, 1, 0), piece(6, 0, 1, 0),
        piece(8, 0, 1, 0), piece(10, 0, 1, 0), piece(12, 0, 1, 0)};
    /**
     * This makes 23 ints. Column and row are scaled by 256 into board units.
     */
    static int[] walker(int flags, int col, int row, int definition) {     // standing on row - 1
        return new int[] {7, flags, col * 256, row * 256, 256, definition, 256, 0, 0, 0, 0, 0, 0, 0, 256, 0, -1, 0, 0, 0, 0, -1, 0};
    }
    /**
     * (row + 1) * 256 - 1 is the last unit inside row row, so goal(13, 1) gives y 511.
     */
    static int[] goal(int col, int row) {                                   // rescues on row + 1
        return new int[] {6, 9, col * 256, (row + 1) * 256 - 1, 0};
    }
    /**
     * Adding 128, half a cell, puts the pickup in the middle of its cell.
     */
    static int[] pickup(int col, int row, int kind, int target) {           // popup of its kind
        return new int[] {10, 1, col * 256 + 128, row * 256 + 128, kind, -1, target};
    }
    /**
     * The level's own blocks come first, then the shared ones. List.of throws NullPointerException
     * on a null row. Rows are not copied, so FLOOR's arrays are shared by every level that uses
     * it.
     */
    static int[][] level(int[][] blocks, int[][] more) {
        List<int[]> all = new ArrayList<>(List.of(blocks));
        all.addAll(List.of(more));
        return all.toArray(new int[0][]);
    }
    // Level 3: the walker crosses a pickup of each kind on its way to the goal.
    static final int[][] PICKUPS = level(new int[][] {STATE, SLOW_WATER, goal(13, 1), walker(0x2001, 1, 2, 11),
        pickup(3, 2, 0, 0),                                                 // 500 points
        pickup(5, 2, 1, 0),                                                 // next piece: shape 8
        pickup(7, 2, 2, 0),                                                 // next 4: the current one
        pickup(9, 2, 3, 11 << 16),                                          // switch platform 0 on
        pickup(11, 2, 4, 0),                                                // walkers wait 2 s
        pickup(12, 2, 5, 0),                                                // tower step: play waits
        {11, 0, 0, 0, 3, 7, 8, 0, 0},                                       // platform 0, off
        {13, 0, 1, 12 << 16 | 2, 100},                                      // deal: bars of 3
        {2, 1, 0, 1, 12 << 16 | 4, 0}}, FLOOR);                             // first piece: a T
    // Level 4: hints. A script opens the first as play starts: the camera goes up to the goal
    // on its pillar and the box opens; the next brings the camera back (the help text, scrolled
    // with up and down); the last closes by itself and play goes on.
    static final int HINT = 0x1000000 | 0x400;                              // hints on; slides in
    /**
     * The 2x2 squares at rows 2, 4, 6 and 8 fill rows 2-9 of columns 11-12 above the floor, and
     * goal(12, 9) stands on top of them.
     */
    static final int[][] HINTS = level(new int[][] {STATE, SLOW_WATER, goal(12, 9), walker(0x2001, 2, 2, 11),
        {5, HINT, 0, 5 * 256, 1049, 5 << 16 | 1, 0, 0},                     // 0: camera to row 5
        {5, HINT, 0, -57, 1048, 5 << 16 | 2, 0, 0},                         // 1: camera back down
        {5, HINT | 0x80000000, 256, 0, 1050, 0, 0, 0},                      // 2: camera stays
        {14, 3, 5, 5, 4, 9 << 16, 0, 1, 1,                                  // once, when play starts:
            1024, 5 << 16, 0, 0, 0},                                        //  open hint 0
        piece(11, 2, 1, 0), piece(11, 4, 1, 0), piece(11, 6, 1, 0), piece(11, 8, 1, 0), // pillar
        {13, 0, 1, 12 << 16 | 1, 100}}, FLOOR);                             // deal: 2x2 squares
    // Level 5: scripts. When the walker passes column 7, one opens a popup and puts up a roof
    // (platform 0) over its way; when it is at column 12 under the roof, another opens a popup
    // and takes the roof down. The pieces land on a platform high up.
    static final int NOTE = 0x70000000 | 0x8800 | 0x400;                   // play goes on; closes itself
    /**
     * Other references follow the same rule within the level. 11 << 16 is the first platform block
     * below (the roof), and 5 << 16 | 1 is the second popup. Swapping the two platform rows would
     * point both scripts at the piece platform.
     */
    static final int[][] SCRIPTS = level(new int[][] {STATE, SLOW_WATER, goal(13, 1), walker(0x2001, 2, 2, 11),
        {5, NOTE, 256, 0, 1072, 0, 0, 0},                                   // 0: "Switch!"
        {5, NOTE, 256, 0, 1072, 0, 0, 0},                                   // 1: "Switch!" again
        {11, 0, 0, 0, 8, 5, 6, 0, 0},                                       // roof, off: row 4, cols 8-13
        {11, 1, 0, 0, 4, 9, 6, 0, 0},                                       // for pieces: row 8, cols 4-9
        {14, 3, 5, 10,                                                      // once, when
            64 | 0x1000, 7 << 16, 1, 7 * 256, 0,                            //  walker 0's x >= col 7:
            1024, 5 << 16, 0, 0, 0,                                         //  open popup 0,
            512, 11 << 16, 0, 1, 0},                                        //  set the roof's bit 1
        {14, 3, 11, 10,                                                     // once, when
            64 | 0x1000, 7 << 16, 1, 12 * 256, 0,                           //  walker 0's x >= col 12
            4, 11 << 16, 0, 1, 1, 1,                                        //  and the roof is up:
            1024, 5 << 16 | 1, 0, 0, 0,                                     //  open popup 1,
            512, 11 << 16, 0, 0, 1},                                        //  clear the roof's bit 1
        {13, 0, 1, 12 << 16 | 1, 100}}, FLOOR);                             // deal: 2x2 squares
    // Level 6: a carrier takes the walker up and lets it fall further on, then flies home.
    // Pieces land on a platform high over the floor.
    static final int[][] CARRIER = level(new int[][] {STATE, SLOW_WATER, goal(12, 1), walker(0x2001, 2, 2, 11),
        {8, 1, 5 * 256, 2 * 256, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 0, 0, 0},   // carrier on col 5, no popup
        {11, 1, 0, 0, 4, 9, 6, 0, 0},                                       // platform: row 8, cols 4-9
        {13, 0, 1, 12 << 16 | 1, 100}}, FLOOR);                             // deal: 2x2 squares
    // Level 8: the pieces come from a script first (an L, an S and a ramp, each turned), then
    // by weight: bars of 3 and Ts, never one squares. Linked pieces: a T turned once on the
    // floor, and an L in the air that falls when play starts.
    static final int[][] PIECES = level(new int[][] {STATE, SLOW_WATER, goal(12, 9), walker(0x1001, 1, 2, 11),
        piece(10, 2, 4, 1), piece(1, 6, 3, 0),
        {2, 1, 0, 3, 12 << 16 | 3, 1, 12 << 16 | 5, 2, 12 << 16 | 7, 3},   // L, S, ramp
        {13, 0, 3, 12 << 16 | 2, 60, 12 << 16 | 4, 40, 12 << 16, 0}}, FLOOR); // bar 60, T 40, square 0
    // Level 9: terrain. A hanging walker goes right under a roof, fast under shape 10 and slow
    // under shape 11; the roof stands on a wall (shape 9), and the floor walker turns at a wall
    // square. The first piece drains: it sinks in the water and takes it two rows down.
    static final int[][] TERRAIN = level(new int[][] {STATE, {15, 0, 0, 3 * 256, 10, 25600}, goal(12, 5),
        walker(0x2001, 2, 2, 11), walker(1, 8, 4, 7),                       // on the floor; hanging
        piece(4, 2, 9, 0),                                                  // wall square
        piece(8, 5, 10, 0), piece(9, 5, 10, 0), piece(10, 5, 11, 0), piece(11, 5, 11, 0), piece(12, 5, 0, 0),
        piece(13, 2, 9, 0), piece(13, 3, 9, 0), piece(13, 4, 9, 0), piece(13, 5, 9, 0), // wall
        {13, 0, 1, 12 << 16, 100},                                          // deal: one squares
        {2, 1, 0, 1, 12 << 16 | 12, 0}}, FLOOR);                            // first piece: the drain
    // Level 10: an upside-down slope lands on a group of one owner (two bars of 2) and cannot
    // slide: the group is cleared, and the square and the bar of 3 that rested on it fall.
    static final int[][] CHAIN = level(new int[][] {STATE, SLOW_WATER, goal(13, 1), walker(0x1001, 1, 2, 11),
        piece(5, 2, 8, 0), piece(7, 2, 8, 0),                               // the group: row 2, cols 5-8
        piece(5, 3, 0, 0), piece(7, 2, 2, 0),                               // on it: a square, a bar of 3
        {13, 0, 1, 12 << 16, 100},                                          // deal: one squares
        {2, 1, 0, 1, 12 << 16 | 6, 2}}, FLOOR);                             // first piece: a slope, turned twice
    // Level 36: its world (2, the caves) comes from its level state, as level 37's does.
    static final int[][] CAVES = level(new int[][] {{9, 0, 2, 0, 0, -57, -57, 0, 0, 0, 0, 0, 0},
        SLOW_WATER, goal(13, 1), walker(0x2001, 2, 2, 11), {13, 0, 1, 12 << 16 | 1, 100}}, FLOOR);
    // Level 37, endless (level state flag 0x800, world 3): the records that are off come on in
    // waves as the camera climbs and the minutes go by; each minute the water speeds up and the
    // weights move towards their minute-10 values (table 181).
    static final int[][] ENDLESS = level(new int[][] {{9, 0x800, 3, 0, 0, -57, -57, 0, 0, 0, 0, 0, 0},
        {15, 0, 0, -512, 10, 51200},                                        // rises after 200 s
        {6, 0, 12 * 256, 511, 0},                                           // a goal, off: walkers need one
        walker(0x2001, 2, 2, 11), walker(0, 0, 0, 19), walker(0, 0, 0, 19), // one, and two to come
        {10, 0, 0, 0, 0, -1, 0}, {10, 0, 0, 0, 1, -1, 0}, {10, 0, 0, 0, 2, -1, 0}, {10, 0, 0, 0, 4, -1, 0},
        {8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 0, 0, 0}, {8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 0, 0, 0},
        {11, 0, 0, 0, 0, 0, 3, 0, 0}, {11, 0, 0, 0, 0, 0, 3, 0, 0}, {11, 0, 0, 0, 0, 0, 3, 0, 0},
        {13, 0, 2, 12 << 16 | 2, 80, 12 << 16, 20}}, FLOOR);                // deal: bars 80, squares 20
    // 181: the endless weights: piece, weight at minute 0, weight at minute 10.
    static final int[] ENDLESS_WEIGHTS = {12 << 16 | 2, 80, 30, 12 << 16, 20, 70};
    static {
        // Static initialisers run top to bottom, so this block must stay below PICKUPS to ENDLESS.
        // Placed above them it would store null, which levels() writes as no such level. Slots not
        // assigned here keep LEVEL0.
        LEVELS[2] = PICKUPS; LEVELS[3] = HINTS; LEVELS[4] = SCRIPTS; LEVELS[5] = CARRIER;
        LEVELS[7] = PIECES; LEVELS[8] = TERRAIN; LEVELS[9] = CHAIN; LEVELS[35] = CAVES; LEVELS[36] = ENDLESS;
    }

    // ---------------------------------------------------------------- writing
    static final TreeMap<Integer, byte[]> entries = new TreeMap<>();
    static final TreeMap<Integer, Integer> entryFlags = new TreeMap<>();

    /**
     * Every entry must be in the map before bundle() runs; walkers() and levels() add theirs to
     * it. A second put with the same id replaces the first without notice.
     */
    public static void main(String[] args) throws IOException {
        File out = new File(args.length > 0 ? args[0] : "target/classes");
        // The result of mkdirs() is not checked. If the folder can't be made, write() throws
        // FileNotFoundException.
        out.mkdirs();
        for (int[] image : IMAGES) {
            entries.put(image[0], png(image));
        }
        walkers();
        entries.put(164, ints(PALETTES));
        entries.put(179, ints(CELL_SIZES));
        entries.put(180, ints(SKIES));
        // Both rows sum to 100 at minute 0 and minute 10 (80 + 20, 30 + 70), as every deal's
        // weights here do. The minute-0 values match ENDLESS's deal.
        entries.put(181, ints(ENDLESS_WEIGHTS));
        entries.put(182, ints(results()));
        entries.put(183, loadSteps());
        entries.put(128, CARRIERS);
        entries.put(184, ints(new int[] {FONT}));
        entries.put(185, ints(menus()));
        for (int[] sound : SOUNDS) {
            entries.put(sound[0], wav(sound[1]));
            entryFlags.put(sound[0], 3 + 1);
        }
        levels();
        write(new File(out, "res.raw"), raw(bundle()));
        // table.raw is just a 4-byte zero length.
        write(new File(out, "table.raw"), raw(new byte[0]));
        for (int i = 0; i < LANGUAGES.length; i++) {
            write(new File(out, "sr_" + LANGUAGES[i] + ".ini"), ini(i));
        }
        // This writes the English table again, the same bytes as sr_en.ini.
        write(new File(out, "sr.ini"), ini(0));
    }

    /**
     * This lays the screens into one int array at their offsets, and gaps stay 0. Options at 188
     * ends the table at 212 ints.
     */
    static int[] menus() {
        int[] table = new int[0];
        for (int[] screen : MENUS) {
            int at = screen[0], flags = screen[2], rows = screen[3];
            // The language list is 4 + 5 × 4 = 24 ints and fills 28 to 51.
            int length = 4 + rows * 4 + ((flags & SOFTKEYS) != 0 ? 8 : 0);
            check(screen.length == 1 + length, "screen " + at + ": row count");
            // at >= table.length keeps the screens in rising offset order without overlap. Offsets
            // 9 and 10 are refused, and all must stay below 4096.
            check(at < 4096 && at != 9 && at != 10 && at >= table.length, "screen " + at + ": offset");
            int[] grown = new int[at + length];
            System.arraycopy(table, 0, grown, 0, table.length);
            System.arraycopy(screen, 1, grown, at, length);
            table = grown;
        }
        return table;
    }

    /**
     * Pages are copied to int offsets, not page numbers: offset 160 is page 32. A page starting
     * past 170 would not fit and arraycopy throws. Only the 5 ints after a row's offset are used.
     */
    static int[] results() {
        int[] table = new int[RESULT_PAGES * 5];
        for (int[] page : RESULTS) {
            System.arraycopy(page, 1, table, page[0], 5);
        }
        return table;
    }

    /**
     * There is one byte for the boot load, then one per level, so 38 = 1 + LEVELS.length. Values
     * are cast to a byte, and anything over 127 turns negative.
     */
    static byte[] loadSteps() {
        byte[] steps = new byte[38];
        // The boot load counts 46 steps (51 with saved progress) besides one per walker image.
        steps[0] = (byte) (51 + WALKER_IMAGES.length);
        for (int i = 1; i < steps.length; i++) {
            steps[i] = (byte) LEVEL_LOAD_STEPS;
        }
        return steps;
    }

    /**
     * These are resources 166-175. Counts, offsets and step times are 16-bit big-endian; other
     * fields are single bytes, so values above 255 wrap and a negative dx or dy is stored as 256 +
     * value.
     */
    static void walkers() throws IOException {
        ByteArrayOutputStream headers = new ByteArrayOutputStream(), pngs = new ByteArrayOutputStream();
        short16(headers, WALKER_IMAGES.length);
        for (int[] image : WALKER_IMAGES) {
            // Nothing is trimmed, so both widths are the image width and the trim is 0. The offset
            // is where this image's PNG starts in 168.
            headers.write(new byte[] {(byte) image[0], 0, (byte) image[0], 0, 0, 0});
            short16(headers, pngs.size());     // full width, trimmed width, trim x and y, offset
            // png() draws id 0 as a plain framed box.
            pngs.write(png(new int[] {0, image[0], image[1], 1, 1, image[2]}));
        }
        ByteArrayOutputStream shapes = new ByteArrayOutputStream();
        short16(shapes, WALKER_SHAPES.length);
        for (int[] shape : WALKER_SHAPES) {
            short16(shapes, shape[0]);
            shapes.write(shape[1]);
            shapes.write(shape[2]);
        }
        ByteArrayOutputStream defs = new ByteArrayOutputStream(), frames = new ByteArrayOutputStream();
        ByteArrayOutputStream global = new ByteArrayOutputStream(), groups = new ByteArrayOutputStream();
        for (int f = 0; f < 9; f++) short16(frames, 0);
        short16(defs, WALKERS.length);
        // Each definition is 16 bytes, so 170 is 2 + 48 × 16 = 770 bytes.
        for (int i = 0; i < WALKERS.length; i++) {
            int[] d = WALKERS[i];
            defs.write(d[1] | 2 | 4);
            defs.write(d[2]);
            defs.write(d[7] >= 0 ? 1 : 0);
            defs.write(d[0]);
            short16(defs, 0);
            defs.write(d[4]);
            defs.write(d[5]);
            short16(defs, d[3]);
            // With a group target, the offset of its 6-byte record in 174 takes the follow-up's
            // place, and d[6] is not written. Index 11 is the only such definition, at offset 0.
            if (d[7] >= 0) { short16(defs, groups.size()); groups.write(new byte[] {1, 0, (byte) d[7], 1, 0, 0}); }
            else short16(defs, d[6]);
            // -9 and 9 are one board cell of 9 px (CELL_SIZES[2]).
            defs.write(new byte[] {1, 0, (byte) (i == 8 ? -9 : i == 9 ? 9 : 0), 0});   // climbs end a row up or down
            // Every definition except id 5 gets a 3-byte entry: 47 entries, 141 bytes, with no
            // count in front.
            if (d[0] != 5) { short16(global, i); global.write(1); }
        }
        entries.put(166, headers.toByteArray());
        entries.put(167, new byte[0]);
        entries.put(168, pngs.toByteArray());
        entries.put(169, shapes.toByteArray());
        entries.put(170, defs.toByteArray());
        entries.put(171, frames.toByteArray());
        entries.put(172, new byte[] {0, 10});
        entries.put(173, new byte[] {0, 0});
        entries.put(174, groups.toByteArray());
        entries.put(175, global.toByteArray());
    }

    /**
     * 176 holds COMMON and 177 holds every level in turn. 178 has two ints per level: offset and
     * length in 177, or -1 and 0 for a null level. Levels sharing LEVEL0 are each written out in
     * full.
     */
    static void levels() throws IOException {
        entries.put(176, ints(blocks(COMMON)));
        List<Integer> all = new ArrayList<>();
        int[] index = new int[LEVELS.length * 2];
        for (int n = 0; n < LEVELS.length; n++) {
            index[2 * n] = -1;
            if (LEVELS[n] != null) {
                int[] level = blocks(LEVELS[n]);
                // Offsets and lengths are in bytes, hence × 4.
                index[2 * n] = all.size() * 4;
                index[2 * n + 1] = level.length * 4;
                for (int v : level) {
                    all.add(v);
                }
            }
        }
        entries.put(177, ints(all.stream().mapToInt(Integer::intValue).toArray()));
        entries.put(178, ints(index));
    }

    static int[] blocks(int[][] blocks) {
        List<Integer> words = new ArrayList<>();
        for (int[] block : blocks) {
            // The type moves into the high 16 bits and the low half stays 0, so shape type 12
            // becomes 0xC0000. Nothing else marks where a block ends or how long it is.
            words.add(block[0] << 16);
            for (int i = 1; i < block.length; i++) {
                words.add(block[i]);
            }
        }
        return words.stream().mapToInt(Integer::intValue).toArray();
    }

    static byte[] png(int[] image) throws IOException {
        int id = image[0], w = image[1], h = image[2], across = image[3], down = image[4];
        BufferedImage img = new BufferedImage(w * across, h * down, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                // Frames are numbered row by row. In 141, 16 px wide and 3 across, pixel x = 20 is
                // frame 1.
                int fx = x % w, fy = y % h, frame = y / h * across + x / w;
                int argb;
                // 163 and 165 are tested before the border, so they get no black frame.
                if (id == 163) {
                    argb = waterBand(y);
                } else if (id == 165) {
                    argb = waterSurface(x, fy, frame);
                } else if (fx == 0 || fy == 0 || fx == w - 1 || fy == h - 1) {
                    argb = 0xFF000000;
                } else {
                    // frames differ in shade so a frame change shows
                    int dark = 256 - (frame % 4) * 48;
                    // dark is 256, 208, 160 or 112 by frame % 4. Frame 0 keeps the colour (c * 256
                    // >> 8 = c), and frame 4 repeats frame 0. The colour's alpha is dropped, so
                    // every pixel is opaque.
                    argb = 0xFF000000 | (image[5] >> 16 & 255) * dark >> 8 << 16
                            | (image[5] >> 8 & 255) * dark >> 8 << 8 | (image[5] & 255) * dark >> 8;
                }
                img.setRGB(x, y, argb);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bytes);
        return bytes.toByteArray();
    }

    // Palette index (the low nibble) of the water band below the surface: foam, light, mid, deep.
    static int waterBand(int y) {
        // Rows 0-2 get 3, 3-11 get 2, 12-27 get 1 and 28-63 get 0. The pixel holds an index, not a
        // colour.
        return 0xFF000000 | (y < 3 ? 3 : y < 12 ? 2 : y < 28 ? 1 : 0);
    }

    // Step k of the water surface: a wave whose crest moves along with k; transparent above it.
    static int waterSurface(int x, int y, int k) {
        // top runs from 1 to 5. x / 16 makes one whole wave per 16-px frame, so tiles meet at the
        // edges. k / 6 moves it a sixth of a wave per step, so step 6 would equal step 0. The two
        // colours are world 0's foam and light, given as colours.
        int top = 3 + (int) Math.round(2 * Math.sin(2 * Math.PI * (x / 16.0 + k / 6.0)));
        return y < top ? 0 : y == top ? 0xFF80B0E0 : 0xFF3070C0;
    }

    /**
     * This builds a silent 8-bit PCM WAV: a 44-byte header, then 0x80 per sample, the midpoint for
     * unsigned 8-bit samples. 100 ms gives 800 samples and an 844-byte file.
     */
    static byte[] wav(int ms) throws IOException {
        int samples = 8 * ms;                   // 8 kHz, 8 bits, mono
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write("RIFF".getBytes());
        // The RIFF size counts everything after these 8 bytes: the 36 header bytes left plus the
        // samples.
        int32le(bytes, 36 + samples);
        bytes.write("WAVEfmt ".getBytes());
        int32le(bytes, 16);
        // This packs two 16-bit fields into one little-endian int: format 1 in the low half,
        // channels in the high half.
        int32le(bytes, 1 | 1 << 16);            // PCM, 1 channel
        int32le(bytes, 8000);
        // Byte rate is 8000 samples a second × 1 byte.
        int32le(bytes, 8000);
        int32le(bytes, 1 | 8 << 16);            // block align 1, 8 bits
        bytes.write("data".getBytes());
        int32le(bytes, samples);
        for (int i = 0; i < samples; i++) {
            bytes.write(0x80);
        }
        return bytes.toByteArray();
    }

    /**
     * ini() starts from English, then lays the language's own lines over it. Level names fill only
     * ids still free, so a table line with an id in 1089-1125 wins over the name. Pairs come out
     * in rising id order.
     */
    static byte[] ini(int language) throws IOException {
        TreeMap<Integer, String> strings = parse(EN);
        strings.putAll(parse(TABLES[language]));
        for (int n = 0; n < LEVEL_NAMES.length; n++) {
            strings.putIfAbsent(1089 + n, LEVEL_NAMES[n]);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        String code = LANGUAGES[language];
        data.writeInt(1);
        data.writeUTF(code);
        // This is the byte offset of the count that follows: 4 for the int 1, 2 + code.length()
        // for writeUTF(code), and 4 for this int, so 12 for "en". It holds only for ASCII codes,
        // since writeUTF counts bytes.
        data.writeInt(4 + 2 + code.length() + 4);
        data.writeInt(strings.size());
        data.writeInt(0);
        for (Integer key : strings.keySet()) {
            data.writeInt(key);
            // writeUTF throws UTFDataFormatException past 65535 encoded bytes. Accented letters
            // take 2 bytes each.
            data.writeUTF(strings.get(key));
        }
        return bytes.toByteArray();
    }

    static TreeMap<Integer, String> parse(String table) {
        TreeMap<Integer, String> strings = new TreeMap<>();
        for (String line : table.split("\n")) {
            line = line.trim();
            if (!line.isEmpty()) {
                // A line needs an id and a space: with no space, indexOf gives -1 and substring
                // throws. A non-numeric id throws NumberFormatException, and a repeated id keeps
                // the last text. trim() also drops trailing spaces. Only ^ becomes \n; ~ is kept
                // as is.
                int space = line.indexOf(' ');
                strings.put(Integer.valueOf(line.substring(0, space)), line.substring(space + 1).replace('^', '\n'));
            }
        }
        return strings;
    }

    // Bundle: entry count, 10-byte headers (id, flags, offset, size), then the data.
    static byte[] bundle() throws IOException {
        // The count and the ids are written as single bytes, hence both limits.
        check(entries.size() < 256, "too many entries");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(), body = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeByte(entries.size());
        // TreeMap keys come out ascending, so headers and data follow id order whatever the put
        // order.
        for (Integer id : entries.keySet()) {
            check(id < 256, "id " + id);
            data.writeByte(id);
            data.writeByte(entryFlags.getOrDefault(id, 0));
            // Offsets count from the start of the data. With the 58 entries built here, data
            // begins at 1 + 58 × 10 = 581 bytes into the bundle, 585 into res.raw.
            data.writeInt(body.size());
            data.writeInt(entries.get(id).length);
            body.write(entries.get(id));
        }
        body.writeTo(bytes);
        return bytes.toByteArray();
    }

    // A .raw file: 4-byte length, then the body.
    static byte[] raw(byte[] body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // DataOutputStream writes the length big-endian.
        new DataOutputStream(bytes).writeInt(body.length);
        bytes.write(body);
        return bytes.toByteArray();
    }

    /**
     * Each value is 4 bytes big-endian with no count in front; the entry size over 4 gives it.
     */
    static byte[] ints(int[] values) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        for (int v : values) {
            data.writeInt(v);
        }
        return bytes.toByteArray();
    }

    /**
     * This is big-endian, low 16 bits only. write() keeps the low 8 bits, so 65536 or more wraps
     * silently.
     */
    static void short16(ByteArrayOutputStream out, int v) {
        out.write(v >> 8);
        out.write(v);
    }

    /**
     * This is little-endian, as RIFF fields are; the bundle itself is big-endian.
     */
    static void int32le(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >> 8);
        out.write(v >> 16);
        out.write(v >> 24);
    }

    static void write(File file, byte[] bytes) throws IOException {
        try (FileOutputStream stream = new FileOutputStream(file)) {
            stream.write(bytes);
        }
    }

    /**
     * This throws IllegalStateException with the message, which stops the build.
     */
    static void check(boolean ok, String what) {
        if (!ok) {
            throw new IllegalStateException(what);
        }
    }
}
