/*
 * Runs a fullscreen Processing game where the player picks a job button, drags a head from a box
 * onto that job's outfitted silhouette and validates the choice. Each pointer release goes to
 * Substrat.relache, which routes it to the job buttons, the validate, back and menu buttons and
 * the head box; draw repaints everything each frame through Substrat.affiche. Selecting a job
 * makes Commandes notify its registered observers (label, head box, silhouettes) and then the
 * shared substrat, which clears the success and error flags. Three flags in Substrat choose
 * between the play screen, an error screen, a success screen and the final screen.
 */
package com.zalnebex.missionh.kapita;

import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PImage;
import processing.data.IntList;

//classe principale
public class Kapita extends PApplet {

  /**
   * Shared game state that Commandes.update calls directly, so it must be built in setup before
   * any release event; reinit swaps in a fresh game.
   */
  Substrat substrat;

  /**
   * Receives the index of the job just chosen through Commandes.select.
   */
  interface Observateur {
    public void update(int type);
  }

  //gère les silhouettes de chaque métier
  class Silhouette extends Zone {
    /**
     * Head currently dropped on this silhouette; null means the silhouette is still empty, which
     * estComplete reports.
     */
    private Objet __tete;
    private PImage __tenue;
    private int __type;

    /**
     * Width and height start at zero and are set from the base image by setBackground; the outfit
     * is loaded only for real job types, so the Substrat.NONE silhouette stays bare.
     */
    Silhouette(int type, int posX, int posY, float coeff) {
      super(type, posX, posY, 0, 0, coeff);
      setBackground(loadImage("silhouette.png"));
      if (type != Substrat.NONE) {
        __tenue = loadImage("tenue_" + type + ".png");
      }
      __type = type;
    }

    public void affiche() {
      super.affiche();
      if (__tete != null) __tete.affiche();
      if (__type != Substrat.NONE) {
        // The outfit is scaled by the same coefficient as the base image and drawn 235 pixels
        // below the silhouette's top.
        int mWidth = (int) (__tenue.width * _coeff);
        int mHeight = (int) (__tenue.height * _coeff);
        image(__tenue, _posX, _posY + 235, mWidth, mHeight);
      }
    }

    public int getType() {
      return __type;
    }

    /**
     * Reloads the outfit image on every call with a real type, and MessageOK calls this every
     * frame.
     */
    public void setType(int type) {
      __type = type;
      if (type != Substrat.NONE) {
        __tenue = loadImage("tenue_" + type + ".png");
      }
    }

    public boolean estComplete() {
      return __tete != null;
    }

    /**
     * Sends the head back to its initial position in the box, draws it once there and detaches it,
     * so the silhouette becomes incomplete again.
     */
    public void reset() {
      if (__tete != null) {
        __tete.replace();
        __tete.affiche();
        __tete = null;
      }
    }

    /**
     * Needs a head in place, since the call is made on the head field; Substrat only calls it
     * after estComplet.
     */
    public boolean check() {
      //la tête attendue est celle d'indice 5
      return __tete.getType() == 5;
    }

    /**
     * Snaps the head onto the face area, 60 pixels right and 55 down from the silhouette origin; a
     * null head just empties the slot.
     */
    public void setTete(Objet tete) {
      __tete = tete;
      if (tete != null) {
        __tete.setPosX(_posX + 60);
        __tete.setPosY(_posY + 55);
      }
    }

    public Objet getTete() {
      return __tete;
    }
  }

  //la classe Etiquette affiche le titre sous lequel l'ensemble des silhouettes est disposé
  class Etiquette extends Zone implements Observateur {
    /**
     * Indexed directly by job type, so it has NB_TETES - 1 = 5 slots, one per type 0 to 4, each
     * holding that type's "_0" label image.
     */
    private PImage[] __backgrounds;
    private int __type;
    /**
     * Labels are drawn 1.2 times larger than other zones because the constructor multiplies the
     * coefficient by this factor.
     */
    static final float EXPAND = 1.2f;

    Etiquette(int id, int posX, int posY, float coeff, int[] types) {
      super(id, posX, posY, 0, 0, coeff * EXPAND);
      __backgrounds = new PImage[Substrat.NB_TETES - 1];
      for (int i : types) {
        __backgrounds[i] = loadImage("label_" + i + "_0.png");
      }
      __type = Substrat.NONE;
    }

    /**
     * Draws nothing until a job is selected; the background, and with it the size, is reset from
     * the stored type each frame.
     */
    public void affiche() {
      if (__type != Substrat.NONE) {
        this.setBackground(__backgrounds[__type]);
        super.affiche();
      }
    }

    public void reset() {
      __type = Substrat.NONE;
    }

    public void update(int type) {
      __type = type;
    }
  }

  //gère l'ensemble des silhouettes en mettant à jour la silhouette affichée
  class SilhouettesBox implements Observateur {
    /**
     * Indexed by job type plus one extra slot: for types 0 to 4 the array has length 6, and index
     * Substrat.NONE (5) holds the bare silhouette shown before any selection, which relies on NONE
     * equalling types.length.
     */
    private Silhouette[] __silhouettes;
    private int __type;

    public SilhouettesBox(int posX, int posY, float coeff, int[] types) {
      __silhouettes = new Silhouette[types.length + 1];
      for (int type : types) __silhouettes[type] = new Silhouette(type, posX, posY, coeff);
      __silhouettes[Substrat.NONE] = new Silhouette(Substrat.NONE, posX, posY, coeff);
      __type = Substrat.NONE;
    }

    public void reset() {
      for (Silhouette sil : __silhouettes) sil.reset();
    }

    public void affiche() {
      __silhouettes[__type].affiche();
    }

    /**
     * Switching job sends every placed head back to the box, not only the one on the outgoing
     * silhouette.
     */
    public void update(int type) {
      //mise à jour des silhouettes en réponse à une commande
      __type = type;
      reset();
    }

    /**
     * This and the queries below concern only the silhouette of the current type.
     */
    public boolean sousLeDoigt() {
      return __silhouettes[__type].sousLeDoigt();
    }

    public Silhouette getSilhouette(int type) {
      return __silhouettes[type];
    }

    public Objet getTete() {
      return __silhouettes[__type].getTete();
    }

    public boolean check() {
      return __silhouettes[__type].check();
    }

    public boolean estComplet() {
      return __silhouettes[__type].estComplete();
    }
  }

  //représente un bouton de commande métier
  class Metier extends Zone {
    /**
     * Status codes whose button images get loaded; slot 0 keeps its default zero, which is
     * STATUS_ACTIF, so images bouton_0 to bouton_4 are all loaded.
     */
    private int[] __status;
    private PImage[] __backgrounds;
    private PImage[] __labels;
    private boolean __lock;
    private PImage __label;
    private int __type;
    private int __etat;
    static final int STATUS_ACTIF = 0;
    static final int STATUS_INACTIF = 1;
    static final int STATUS_OK = 2;
    static final int STATUS_ERREUR = 3;
    static final int STATUS_LOCKED = 4;
    /**
     * STATUS_COMPLET shares the value 0 with STATUS_ACTIF, so select leaves an active button's
     * state untouched.
     */
    static final int STATUS_COMPLET = 0;

    Metier(int type, int posX, int posY, float coeff) {
      super(type, posX, posY, 0, 0, coeff);
      __status = new int[5];
      __status[STATUS_INACTIF] = STATUS_INACTIF;
      __status[STATUS_OK] = STATUS_OK;
      __status[STATUS_ERREUR] = STATUS_ERREUR;
      __status[STATUS_LOCKED] = STATUS_LOCKED;
      __backgrounds = new PImage[5];
      __labels = new PImage[2];
      __lock = false;
      for (int statut : __status) {
        __backgrounds[statut] = loadImage("bouton_" + statut + ".png");
      }
      // Image 0 is shown while the button is selected and image 1 otherwise; select, unselect and
      // reInit switch between them.
      __labels[0] = loadImage("label_" + type + "_0.png");
      __labels[1] = loadImage("label_" + type + "_1.png");
      this.setBackground(__backgrounds[STATUS_INACTIF]);
      __label = __labels[1];
      __type = type;
      __etat = STATUS_INACTIF;
    }

    public void affiche() {
      super.affiche();
      image(__label, _posX, _posY, _width, _height);
    }

    /**
     * Changes only the state and label; setEtat is the call that also swaps the button image.
     */
    public void select(int etat) {
      if (__etat != STATUS_COMPLET) __etat = etat;
      __label = __labels[0];
    }

    public void unselect() {
      __label = __labels[1];
    }

    public int getType() {
      return __type;
    }

    public void setPosX(int posX) {
      _posX = posX;
    }

    public void setEtat(int etat) {
      __etat = etat;
      this.setBackground(__backgrounds[etat]);
    }

    public int getEtat() {
      return __etat;
    }

    public void reInit() {
      __label = __labels[1];
      __etat = STATUS_INACTIF;
    }

    public boolean isLocked() {
      return __lock;
    }

    /**
     * Unlocking keeps the current image; only locking changes the background.
     */
    public void lock(boolean etat) {
      __lock = etat;
      if (etat) this.setBackground(__backgrounds[STATUS_LOCKED]);
    }
  }

  //gère l'ensemble des boutons de commande métier
  class Commandes {
    /**
     * Indexed by job type rather than screen order, so the shuffle changes where buttons appear,
     * not which slot holds them.
     */
    private Metier[] __boutons;
    private int __type;
    private ArrayList<Observateur> __observateurs;

    Commandes(int posX, int posY, float coeff, int decallage, IntList types) {
      __boutons = new Metier[types.size()];
      // Shuffles the caller's list in place; each button then sits one offset lower than the
      // previous one, so with posY 80 and offset 180 the first shuffled type lands at 260, the
      // next at 440, and so on.
      types.shuffle();
      for (int type : types) {
        posY += decallage;
        __boutons[type] = new Metier(type, posX, posY, coeff);
      }
      __type = Substrat.NONE;
      __observateurs = new ArrayList<Observateur>();
    }

    public void affiche() {
      for (Metier prof : __boutons) {
        prof.affiche();
      }
    }

    /**
     * Every job listed in erreurs is marked as an error; all others are marked correct and locked
     * so they can no longer be picked.
     */
    public void valideBoutons(IntList erreurs) {
      for (Metier prof : __boutons) {
        if (erreurs.hasValue(prof.getType())) {
          prof.setEtat(Metier.STATUS_ERREUR);
        }
        else {
          prof.setEtat(Metier.STATUS_OK);
          prof.lock(true);
        }
      }
    }

    /**
     * Strict mode accepts only buttons marked OK; otherwise active buttons also pass, and any
     * inactive or error button fails.
     */
    public boolean check(boolean strict) {
      if (strict) {
        for (Metier bout : __boutons) if (bout.getEtat() != Metier.STATUS_OK) return false;
      }
      else {
        for (Metier bout : __boutons) {
          if (bout.getEtat() == Metier.STATUS_ACTIF || bout.getEtat() == Metier.STATUS_OK) continue;
          else return false;
        }
      }
      return true;
    }

    /**
     * The game counts as finished once every job button is locked, whatever its state.
     */
    public boolean isComplete() {
      for (Metier bout : __boutons) {
        if (!bout.isLocked()) return false;
      }
      return true;
    }

    public void enregistre(Observateur obs) {
      __observateurs.add(obs);
    }

    //au relachement du bouton de la souris ou du doigt
    public void relache() {
      //on vérifie si le doigt indique un bouton control
      int index = -1;
      // Only the first unlocked button under the pointer is taken; releases over locked buttons
      // are ignored.
      for (int i = 0; i < __boutons.length; i++) {
        if (__boutons[i].sousLeDoigt() && !__boutons[i].isLocked()) {
          index = i;
          break;
        }
      }
      if (index > - 1) select(index);
    }

    //sélection d'un métier
    public void select(int index) {
      // All labels are reset first so only one button shows its selected label.
      for (Metier bouton : __boutons) {
        bouton.unselect();
      }
      __type = __boutons[index].getType();
      // Observers are then notified before the shared substrat, in registration order: label, head
      // box, then silhouettes, so the box restores its stored head before the silhouettes send
      // their heads home.
      __boutons[index].select(Metier.STATUS_INACTIF);
      update(); //mise à jour des observateurs enregistrés
    }

    /**
     * The job type doubles as the array index.
     */
    public void updateBouton(int type, int etat) {
      __boutons[type].setEtat(etat);
    }

    /**
     * If several buttons are in error, each is reset to inactive and the last one found is
     * reselected.
     */
    public void updateMenu() {
      int index = -1;
      for (int i = 0; i < __boutons.length; i++) {
        if (__boutons[i].getEtat() == Metier.STATUS_ERREUR) {
          index = i;
          __boutons[i].setEtat(Metier.STATUS_INACTIF);
        }
      }
      if (index > - 1) select(index);
    }

    public void update() {
      for (Observateur obs : __observateurs) {
        if (obs != null) {
          obs.update(__type);
        }
      }
      substrat.update(__type);
    }

    /**
     * Locks by job type; this changes only the lock flag and image, not the button's state.
     */
    public void lock(int id) {
      if (__boutons[id] != null) __boutons[id].lock(true);
    }
  }

  //représente le message affiché en cas d'erreur
  class MessageErreur {
    /**
     * Job order used to choose the sample heads.
     */
    private int[] __types;
    private PImage __image;
    private float __coeff;
    private Silhouette[] __silhouettes;

    public MessageErreur(float coeff) {
      __types = new int[5];
      __types[0] = Substrat.FOOTBALLEUR;
      __types[1] = Substrat.BANQUIER;
      __types[2] = Substrat.PLOMBIER;
      __types[3] = Substrat.CUISINIER;
      __types[4] = Substrat.MENAGE;
      __image = loadImage("msg_erreur.png");
      __coeff = coeff;
      __silhouettes = new Silhouette[4];
    }

    /**
     * Rebuilds four silhouettes of the current job on every frame, at x 1150, 1290, 1430 and 1570,
     * each wearing a head other than the placed one. The index j skips the placed head's type:
     * with tete = 2 the heads shown are 0, 1, 3 and 4; with a type missing from the list, heads 0
     * to 3.
     */
    private void affiche(int type, int tete) {
      int posX = 1150;
      int posY = 250;
      int j = 0;
      for (int i = 0; i < 4; i++) {
        __silhouettes[i] = new Silhouette(type, posX, posY, __coeff);
        posX += 140;
        if (__types[j] == tete) j++;
        __silhouettes[i].setTete(new Objet(__types[j], 0, 0, __coeff));
        __silhouettes[i].affiche();
        j++;
      }
      // The caption's position is fixed while its size follows the coefficient.
      image(__image, 1190, 130, __image.width * __coeff, __image.height * __coeff);
    }
  }

  //représente un petit message encourageant le joueur
  class MessageOK {
    private int[] __types;
    private PImage __image;
    private int __width;
    private int __height;
    private float __coeff;
    private int __posX;
    private int __posY;
    /**
     * Index into __types of the head the sample silhouette currently wears.
     */
    private int __index_tete;
    Silhouette silhouette;
    private int __time;

    public MessageOK(float coeff) {
      __types = new int[5];
      __types[0] = Substrat.FOOTBALLEUR;
      __types[1] = Substrat.BANQUIER;
      __types[2] = Substrat.PLOMBIER;
      __types[3] = Substrat.CUISINIER;
      __types[4] = Substrat.MENAGE;
      __image = loadImage("msg_ok.png");
      __width = (int) (__image.width * coeff);
      __height = (int) (__image.height * coeff);
      __coeff = coeff;
      __posX = 0;
      __posY = 0;
      __index_tete = 0;
      silhouette = new Silhouette(Substrat.NONE, 740, 200, __coeff);
      // Start of the current one-second interval, in milliseconds since the sketch started.
      __time = millis();
    }

    /**
     * Shows the current job's silhouette wearing each job's head in turn, moving to the next once
     * a second and wrapping after the fifth; the timer is only checked while this is drawn, so
     * after a pause the first change can come at once.
     */
    private void affiche(int type) {
      silhouette.setType(type);
      silhouette.setTete(new Objet(__types[__index_tete], 0, 0, __coeff));
      silhouette.affiche();
      image(__image, __posX, __posY, __width, __height);
      if (millis() - __time >= 1000) {
        __index_tete++;
        if (__index_tete == __types.length) {
          __index_tete = 0;
        }
        __time = millis();
      }
    }
  }

  //représente le message à la fin du jeu
  class MessageFin {
    private PImage __image;
    private int __width;
    private int __height;
    private int __posX;
    private int __posY;

    public MessageFin(float coeff) {
      __image = loadImage("msg_conclusion.png");
      __width = (int) (__image.width * coeff);
      __height = (int) (__image.height * coeff);
      __posX = 0;
      __posY = 0;
    }

    /**
     * Inclusive hit test of the pointer against the scaled image at the top-left corner.
     */
    public boolean estDessous() {
      return mouseX >= __posX
        && mouseX <= __posX + __width
        && mouseY >= __posY
        && mouseY <= __posY + __height;
    }

    private void affiche() {
      image(__image, __posX, __posY, __width, __height);
    }
  }

  //représente la zone de stockage des têtes non placées
  class ObjetsBox extends Zone implements Observateur {
    private Objet[] __objets;
    private Objet __vault;

    /**
     * Heads start locked, so none can be picked until a job is selected and update unlocks them.
     */
    public ObjetsBox(int posX, int posY, float coeff, int nb_tetes) {
      super(-1, posX, posY, 0, 0, coeff);
      this.setBackground(loadImage("cadre.png"));
      __objets = new Objet[nb_tetes];
      __vault = null;
      int mPosX = posX;
      int mPosY = posY - 300;
      int k = 0;
      IntList index = new IntList();
      // Shuffled indexes put random heads into fixed slots: y steps of 400, 0, 400, 0 and x
      // offsets of 350, 0, 350, 0 form two columns, so with posY 130 the six slots sit on rows
      // 230, 630 and 1030, each row holding one head at x + 350 and one at x.
      for (int i = 0; i < nb_tetes; i++) index.append(i);
      index.shuffle();
      for (int i : index) {
        mPosY += ((k + 1) * 400 % 800);
        int decallage = ((k + 1) * 350 % 700);
        __objets[i] = new Objet(i, mPosX + decallage, mPosY, coeff);
        __objets[i].lock(true);
        k++;
      }
    }

    /**
     * Picks the first unlocked head under the pointer and drops it on the given silhouette; a head
     * already on that silhouette returns to its initial place and its slot.
     */
    public void relache(Silhouette sil) {
      int index = -1;
      for (int i = 0; i < __objets.length; i++) {
        if (__objets[i] != null &&
          __objets[i].sousLeDoigt() &&
          !__objets[i].isLocked()) {
          index = i;
          break;
        }
      }
      if (index > - 1) {
        Objet tampon = sil.getTete();
        sil.setTete(__objets[index]);
        if (tampon != null) {
          tampon.replace();
          __objets[tampon.getType()] = tampon;
        }
        // The placed head is kept in __vault and its slot emptied so the box no longer draws it;
        // update later puts it back.
        __vault = __objets[__objets[index].getType()];
        __objets[__objets[index].getType()] = null;
      }
    }

    /**
     * Heads are drawn after the frame so they appear on top of it.
     */
    public void affiche() {
      super.affiche();
      float coeff = 1.f;
      for (Objet obj : __objets) {
        if (obj != null) {
          float redux;
          if (this._posX > obj.getPosX() + obj.getWidth() * coeff &&
            this._posY < obj.getPosY() * coeff
          ) redux = 1.f;
          else redux = coeff;
          obj.affiche(redux);
        }
      }
    }

    /**
     * Unlocks the heads still in the box, then returns the last placed head to its slot;
     * SilhouettesBox, notified next, moves it back to its initial position.
     */
    public void update(int type) {
      for (Objet obj : __objets) {
        if (obj != null) {
          obj.lock(false);
        }
      }
      if (__vault != null) __objets[__vault.getType()] = __vault;
    }
  }

  //représente les têtes placées sur les silhouette ou dans la boîte d'objets
  class Objet extends ZoneMovable {
    private int __metier;

    /**
     * The job index selects the head image and is the type getType reports.
     */
    Objet(int metier, int posX, int posY, float coeff) {
      super(metier, posX, posY, coeff);
      this.setBackground(loadImage("tete_" + metier + ".png"));
      __metier = metier;
    }

    /**
     * Same inclusive bounds test as Zone.estDessous.
     */
    public boolean estDessous(int posX, int posY) {
      return posX >= this._posX && posX <= this._posX + this._width && posY >= this._posY && posY <= this._posY + this._height;
    }

    public void affiche(float redux) {
      image(this._background, _posX, _posY, _width, _height);
    }

    public int getType() {
      return __metier;
    }
  }

  /**
   * Holds the whole game: it builds every zone, wires the observers, picks each frame's screen
   * from three flags and routes pointer releases.
   */
  class Substrat {
    private int[] __types;
    static final int FOOTBALLEUR = 0;
    static final int BANQUIER = 1;
    static final int PLOMBIER = 2;
    static final int CUISINIER = 3;
    static final int MENAGE = 4;
    /**
     * NONE (5) marks the state before any job is chosen and indexes the bare silhouette; NB_TETES
     * counts six heads, 0 to 5, one more than there are jobs.
     */
    static final int NONE = 5;
    static final int NB_TETES = 6;
    private int __height;
    private int __width;
    private int __type;
    /**
     * Distinct jobs whose success screen has been shown; reaching three ends the game.
     */
    private IntList __goodResult;
    private PImage __background;
    private float __coeff;

    //membres de classe
    private Etiquette __etiquette;
    private SilhouettesBox __silhouettes;
    private ObjetsBox __objets;
    private Commandes __commandes;
    private MessageErreur __erreur;
    private MessageOK __messageOK;
    private MessageFin __messageFin;
    /**
     * __flagMsgFin selects the final screen, __flagMsgOK the success screen and __flagErreur the
     * error screen; selecting a job clears the last two.
     */
    private boolean __flagMsgFin;
    private boolean __flagMsgOK;
    private boolean __flagErreur;

    //boutons
    private Bouton __bouton_retour;
    private Bouton __bouton_menu;
    private Bouton __bouton_valider;

    public Substrat() {
      __types = new int[5];
      __types[0] = FOOTBALLEUR;
      __types[1] = BANQUIER;
      __types[2] = PLOMBIER;
      __types[3] = CUISINIER;
      __types[4] = MENAGE;
      orientation(LANDSCAPE);
      __height = displayHeight;
      __width = displayWidth;
      __type = NONE;
      __goodResult = new IntList();
      __background = loadImage("background.png");
      // Scale from the background image to the screen width, applied to image sizes while
      // positions stay in unscaled pixels; a 2560-wide background on a 1920-wide screen gives
      // 0.75.
      __coeff = (float)displayWidth / __background.width;
      __etiquette = new Etiquette(-1, 700, 100, __coeff, __types);
      __silhouettes = new SilhouettesBox(740, 200, __coeff, __types);
      __objets = new ObjetsBox(1260, 130, __coeff, NB_TETES);
      __commandes = new Commandes(80, 80, __coeff, 180, new IntList(__types));
      // Registration order sets notification order, which the head box and silhouettes rely on.
      __commandes.enregistre(__etiquette);
      __commandes.enregistre(__objets);
      __commandes.enregistre(__silhouettes);
      __erreur = new MessageErreur(__coeff);
      __messageOK = new MessageOK(__coeff);
      __messageFin = new MessageFin(__coeff);
      __flagMsgFin = false;
      __flagMsgOK = false;
      __flagErreur = false;

      __bouton_retour = new Bouton(-1, 80, 1300, __coeff);
      __bouton_retour.setBackground(loadImage("bouton_retour.png"));
      // Both images are identical, so each button looks the same in either status.
      __bouton_retour.setBackgroundAlt(loadImage("bouton_retour.png"));

      __bouton_menu = new Bouton(-1, 1355, 1280, __coeff * 0.7f);
      __bouton_menu.setBackground(loadImage("bouton_menu.png"));
      __bouton_menu.setBackgroundAlt(loadImage("bouton_menu.png"));

      __bouton_valider = new Bouton(-1, 725, 1200, __coeff);
      __bouton_valider.setBackground(loadImage("bouton_valider.png"));
      __bouton_valider.setBackgroundAlt(loadImage("bouton_valider.png"));
    }

    /**
     * Called last by Commandes.update, so a new selection leaves any success or error screen.
     */
    public void update(int type) {
      __type = type;
      __flagMsgOK = false;
      __flagErreur = false;
    }

    public void updateCommande(int etat) {
      __commandes.updateBouton(__type, etat);
    }

    /**
     * Job buttons and the back button appear on every screen; the label and silhouettes on the
     * play and error screens; the head box, and the validate button once a head is placed, only on
     * the play screen.
     */
    public void affiche() {
      background(0);
      image(__background, 0, 0, __width, __height);
      if (!__flagMsgFin && !__flagMsgOK) {
        __etiquette.affiche();
      }
      __commandes.affiche();
      if (!__flagMsgFin && !__flagMsgOK) {
        if (!__flagErreur) {
          __objets.affiche();
          if (__silhouettes.estComplet()) __bouton_valider.affiche();
        }
        else __erreur.affiche(__type, __silhouettes.getTete().getType());
        __silhouettes.affiche();
      } else if (__flagMsgOK && __goodResult.size() < 3) {
        // On the success screen the current job is added once; the third distinct success is
        // appended while its screen shows, and on the next frame the size is 3, so control falls
        // to the final screen.
        boolean flag = true;
        for (int res : __goodResult) {
          if (res == __type) {
            flag = false;
            break;
          }
        }
        if (flag) __goodResult.append(__type);
        __messageOK.affiche(__type);
      } else {
        // Once set, this flag keeps every later frame on the final screen, since both earlier
        // branches require it clear.
        __flagMsgFin = true;
        __messageFin.affiche();
        __bouton_menu.affiche();
      }
      __bouton_retour.affiche();
    }

    public void relache() {
      if (__bouton_retour.sousLeDoigt()) exit();
      if (__flagMsgFin && __bouton_menu.sousLeDoigt()) exit();
      // The job is locked before its head is checked, so a wrong head also uses up that job;
      // completion is tested first, so validating the last job goes straight to the final screen.
      if (__silhouettes.estComplet() && __bouton_valider.sousLeDoigt()) {
        __commandes.lock(__type);
        if (__commandes.isComplete()) {
          __flagMsgFin = true;
        }
        else if (__silhouettes.check()) {
          __flagMsgOK = true;
        }
        else __flagErreur = true;
      }
      // Job buttons are checked on every release, which is how the player leaves a success or
      // error screen.
      __commandes.relache();
      // Heads can be placed only on the play screen.
      if (!__flagMsgFin && !__flagMsgOK && !__flagErreur)
        __objets.relache(__silhouettes.getSilhouette(__type));
    }

    /**
     * Reselects the last job marked as an error.
     */
    public void reInit() {
      __commandes.updateMenu();
    }
  }

  /**
   * Every pointer release runs the game's release logic.
   */
  public void mouseReleased() {
    substrat.relache();
  }

  /**
   * Processing requires fullScreen to be called from settings rather than setup.
   */
  public void settings() {
    fullScreen();
  }

  public void setup() {
    substrat = new Substrat();
  }

  public void draw() {
    substrat.affiche();
  }

  /**
   * Starts a new game by replacing the shared Substrat with all its buttons and flags.
   */
  public void reinit() {
    substrat = new Substrat();
  }

  /**
   * Launches the sketch by class name, passing any command-line arguments after it to
   * PApplet.main.
   */
  public static void main(String[] passedArgs) {
    String[] appletArgs = new String[] { "com.zalnebex.missionh.kapita.Kapita" };
    if (passedArgs != null) {
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  }

  // Objet de type zone
  // caractérisé par sa position et sa hauteur/longueur
  class Zone {
    /**
     * Width and height start at the constructor values and are replaced by the scaled image size
     * whenever setBackground runs.
     */
    protected PImage _background;
    protected int _id;
    protected int _posX;
    protected int _posY;
    protected int _height;
    protected int _width;
    protected float _coeff;


    Zone(int id, int posX, int posY, int zWidth, int zHeight, float coeff) {
      _id = id;
      _posX = posX;
      _posY = posY;
      _height = zHeight;
      _width = zWidth;
      _coeff = coeff;
    }

    /**
     * True when the item sits from half its width left of the zone up to where its right
     * half-width reaches the zone's right edge, and likewise vertically; with a zone at x 100 and
     * width 200, an item 40 wide passes for x from 80 to 280.
     */
    public Boolean intersect(ZoneMovable item) {
      Boolean conditionHorizontale =
        item.getPosX() >= _posX - item.getWidth() / 2 &&
        item.getPosX() + item.getWidth() / 2 <= _posX + _width;
      Boolean conditionVerticale =
        item.getPosY() >= _posY - item.getHeight() / 2 &&
        item.getPosY() + item.getHeight() / 2 <= _posY + _height;
      return conditionVerticale && conditionHorizontale;
    }

    /**
     * Edges count as inside.
     */
    public boolean estDessous(int posX, int posY) {
      return posX >= _posX && posX <= _posX + _width && posY >= _posY && posY <= _posY + _height;
    }

    public boolean sousLeDoigt() {
      return estDessous(mouseX, mouseY);
    }

    public void affiche() {
      image(_background, _posX, _posY, _width, _height);
    }

    /**
     * Needs a non-null image; an image 400 wide with coefficient 0.75 gives a width of 300.
     */
    public void setBackground(PImage newImage) {
      _background = newImage;
      _width = (int) (_background.width * _coeff);
      _height = (int) (_background.height * _coeff);
    }

    public void setPosX(int newPosX) {
      _posX = newPosX;
    }

    public int getPosX() {
      return _posX;
    }

    public void setPosY(int newPosY) {
      _posY = newPosY;
    }

    public int getPosY() {
      return _posY;
    }

    public int getHeight() {
      return _height;
    }

    public void setHeight(int newHeight) {
      _height = newHeight;
    }

    public int getWidth() {
      return _width;
    }

    public void setWidth(int newWidth) {
      _width = newWidth;
    }

    public int getId() {
      return _id;
    }
  }

  class ZoneMovable extends Zone {

    protected boolean _locked;
    /**
     * Home position restored by replace, which is how heads return to the box.
     */
    protected int _posInitX;
    protected int _posInitY;
    protected int _status;
    protected float _coeff;
    static final int STATUS_NEUTRAL = 1;
    static final int STATUS_ALT = 2;
    protected PImage _backgroundAlt;


    ZoneMovable(int id, int posX, int posY, float coeff) {
      super(id, posX, posY, 0, 0, coeff);
      _posInitX = posX;
      _posInitY = posY;
      _locked = false;
      _status = STATUS_NEUTRAL;
    }

    /**
     * In STATUS_ALT the alternate image is drawn at the main image's size.
     */
    public void affiche() {
      if (_status == STATUS_ALT) {
        image(_backgroundAlt, _posX, _posY, _width, _height);
      } else {
        super.affiche();
      }
    }

    public void lock(boolean locked) {
      _locked = locked;
    }

    public boolean isLocked() {
      return _locked;
    }

    /**
     * While the pointer is pressed over an unlocked zone, the zone moves by the pointer's motion
     * since the previous frame.
     */
    public void dynamise() {
      if (mousePressed && sousLeDoigt() && !this.isLocked()) _suivreDoigt();
    }

    protected void _suivreDoigt() {
      int dx = mouseX  - pmouseX;
      int dy = mouseY - pmouseY;
      move(_posX + dx, _posY + dy);
    }

    public void move(int posX, int posY) {
      _posX = posX;
      _posY = posY;
    }

    public void replace() {
      move(_posInitX, _posInitY);
    }

    public void setStatus(int newStatus) {
      _status = newStatus;
    }

    public int getStatus() {
      return _status;
    }

    public void setBackgroundAlt(PImage newImage) {
      _backgroundAlt = newImage;
    }

    public void setPosInitX(int newPosX) {
      _posInitX = newPosX;
    }

    public void setPosInitY(int newPosY) {
      _posInitY = newPosY;
    }

    /**
     * Sets both current and home position, so a later replace returns here.
     */
    public void initPosition(int newPosX, int newPosY) {
      setPosX(newPosX);
      setPosInitX(newPosX);
      setPosY(newPosY);
      setPosInitY(newPosY);
    }
  }

  class Bouton extends ZoneMovable {

    /**
     * Takes the next code after the two inherited statuses.
     */
    static final int STATUS_INACTIVE = 3;
    public boolean isSoluce;
    private String __message;


    Bouton(int id, int posX, int posY, float coeff) {
      super(id, posX, posY, coeff);
    }

    public void setMessage(String newMessage) {
      __message = newMessage;
    }

    public String getMessage() {
      return __message;
    }
  }
}
