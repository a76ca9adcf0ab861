/*
 * Builds and describes the leaf layout parts that come from `<macro .../>` tags. A static
 * two-level registry maps the `type` attribute, then the `subtype` attribute, to a concrete Macro
 * class. The static getMacro consumes one tag's attributes from the layout text and creates the
 * matching class by reflection. It then runs checkProperties and check, storing any failure
 * message in m_serror instead of stopping the parse. An unknown or missing type or subtype yields
 * a MacroError in the list instead. Tree-editing methods throw because macros never hold children,
 * and getMacroHtml hands the properties to a dummy data source before rendering.
 */
package mellevex.layout.macro;

import mellevex.exception.IMException;
import mellevex.http.IMRequest;
import mellevex.imsession.IMSession;
import mellevex.layout.LayoutPart;
import mellevex.layout.OperatingMode;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.layout.datasource.DummyLayoutDataSource;
import mellevex.layout.datasource.LayoutDataSource;
import mellevex.layout.macro.button.AddNoteButtonMacro;
import mellevex.layout.macro.button.ApproveButtonMacro;
import mellevex.layout.macro.button.BackButtonMacro;
import mellevex.layout.macro.button.CancelButtonMacro;
import mellevex.layout.macro.button.CarouselButtonMacro;
import mellevex.layout.macro.button.CopyButtonMacro;
import mellevex.layout.macro.button.DictationButtonMacro;
import mellevex.layout.macro.button.LogButtonMacro;
import mellevex.layout.macro.button.PopupAddRecordButtonMacro;
import mellevex.layout.macro.button.PrintButtonMacro;
import mellevex.layout.macro.button.RecordButtonMacro;
import mellevex.layout.macro.button.RedictationButtonMacro;
import mellevex.layout.macro.button.RemoveAddendumButtonMacro;
import mellevex.layout.macro.button.RetrieveButtonMacro;
import mellevex.layout.macro.button.SaveAllButtonMacro;
import mellevex.layout.macro.button.SaveAndCreateCloneButtonMacro;
import mellevex.layout.macro.button.SaveAndCreateNewButtonMacro;
import mellevex.layout.macro.button.SaveAndCreateOrderButtonMacro;
import mellevex.layout.macro.button.SaveAndNewPatientButtonMacro;
import mellevex.layout.macro.button.SaveAndNextButtonMacro;
import mellevex.layout.macro.button.SaveAndPrevButtonMacro;
import mellevex.layout.macro.button.SaveAndScanButtonMacro;
import mellevex.layout.macro.button.SaveAndScheduleButtonMacro;
import mellevex.layout.macro.button.SaveAndUploadButtonMacro;
import mellevex.layout.macro.button.SaveButtonMacro;
import mellevex.layout.macro.button.SaveConfirmButtonMacro;
import mellevex.layout.macro.button.SkipButtonMacro;
import mellevex.layout.macro.button.StudyValuesSelectorButtonMacro;
import mellevex.layout.macro.button.UnfinalButtonMacro;
import mellevex.layout.macro.button.UploadButtonMacro;
import mellevex.layout.macro.complex.ReportButtonsMacro;
import mellevex.layout.macro.complex.TimeLineButtonsMacro;
import mellevex.layout.macro.counter.CharCounterMacro;
import mellevex.layout.macro.counter.WordCounterMacro;
import mellevex.layout.macro.input.CheckBoxInputMacro;
import mellevex.layout.macro.input.DateTimeInputMacro;
import mellevex.layout.macro.input.ForeignIDInputMacro;
import mellevex.layout.macro.input.GeneratedDBInputMacro;
import mellevex.layout.macro.input.GenericDBInputMacro;
import mellevex.layout.macro.input.GenericSelectableInputMacro;
import mellevex.layout.macro.input.IndicatorInputMacro;
import mellevex.layout.macro.input.MultiValueInputMacro;
import mellevex.layout.macro.input.NatLimitedFIDInputExceptMyselfMacro;
import mellevex.layout.macro.input.NatLimitedFIDInputMacro;
import mellevex.layout.macro.input.NoteInputMacro;
import mellevex.layout.macro.input.OrderProcedureInputMacro;
import mellevex.layout.macro.input.PopupIDSelectorInputMacro;
import mellevex.layout.macro.input.RadiologistInputMacro;
import mellevex.layout.macro.input.RestrictableInputMacro;
import mellevex.layout.macro.input.RichTextAreaInputMacro;
import mellevex.layout.macro.input.SelectInputMacro;
import mellevex.layout.macro.input.StatusInputMacro;
import mellevex.layout.macro.input.TextAreaInputMacro;
import mellevex.layout.macro.input.TranscriptionistInputMacro;
import mellevex.layout.macro.input.TypeAheadInputMacro;
import mellevex.layout.macro.input.UserIDInputMacro;
import mellevex.layout.macro.label.AddendumIndicatorMacro;
import mellevex.layout.macro.label.AttachmentsLabelMacro;
import mellevex.layout.macro.label.CurrentDTLabelMacro;
import mellevex.layout.macro.label.DateTimeLabelMacro;
import mellevex.layout.macro.label.ExpressionLabelMacro;
import mellevex.layout.macro.label.GenericDBLabelMacro;
import mellevex.layout.macro.label.GenericTitleMacro;
import mellevex.layout.macro.label.HeaderLabelMacro;
import mellevex.layout.macro.label.ImageLabelMacro;
import mellevex.layout.macro.label.InstitutionLabelMacro;
import mellevex.layout.macro.label.KeyImagesCounterMacro;
import mellevex.layout.macro.label.ListLabelMacro;
import mellevex.layout.macro.label.ReportImagesMacro;
import mellevex.layout.macro.label.ReportStatusMacro;
import mellevex.layout.macro.label.StudyCommentMacro;
import mellevex.layout.macro.label.TextLabelMacro;
import mellevex.layout.macro.misc.AggregateDecoyMacro;
import mellevex.layout.macro.misc.ApplyToShortcutMacro;
import mellevex.layout.macro.misc.HL7TestMiscMacro;
import mellevex.layout.macro.misc.ShredEditMacro;
import mellevex.layout.macro.url.ListURLMacro;
import mellevex.layout.macro.url.OpenURLMacro;
import mellevex.layout.macro.url.QuickViewURLMacro;
import mellevex.layout.macro.url.ReportURLMacro;

import java.io.BufferedReader;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Abstract base for every registered macro; each concrete subclass supplies checkProperties and
 * its own rendering, while this class supplies parsing, property validation, lookup by id and
 * cloning.
 */
public abstract class Macro extends LayoutPart
{
   /**
    * Protected names that subclasses may compare against; nothing in this class reads them.
    */
   protected static final String SRCADDENDUM = "addendum";
   protected static final String SRCEXTERNAL = "external";
   protected static final String SRCREPORT   = "report";
   protected static final String SRCSTUDY    = "study";

   /**
    * TYPE and SUBTYPE are the attribute names getMacro requires before it will look up a class; a
    * tag lacking either becomes a MacroError.
    */
   public static final String TYPE = "type";
   public static final String SUBTYPE = "subtype";
   public static final String DATALINK = "content";
   /**
    * Keys of the outer level of MACROMAP, one per family of macros; a tag's type attribute must
    * equal one of these exactly, with case mattering.
    */
   public static final String BUTTON = "button";
   public static final String COMPLEX = "complex";
   public static final String COUNTER = "counter";
   public static final String INPUT = "input";
   public static final String LABEL = "label";
   public static final String MISC = "misc";
   public static final String URL = "url";
   
   /**
    * Button subtypes are public, unlike the other families, so code outside this hierarchy can
    * name them.
    */
   public static final String ADDNOTE = "addNote";
   public static final String APPROVE = "approve";
   public static final String CANCEL = "cancel";
   public static final String CAROUSEL = "carousel";
   public static final String DICTATION = "dictation";
   public static final String REDICTATION = "redictation";
   public static final String RETRIEVE = "retrieve";
   public static final String STUDYVALUESSELECT = "studyValuesSelect";
   public static final String SAVE = "save";
   public static final String SAVEANDCREATEORDER = "saveandcreateorder";
   public static final String SAVEANDSCHEDULE = "saveandschedule";
   public static final String SAVEANDCREATECLONE = "saveandcreateclone";
   public static final String SAVEANDCREATENEW = "saveandcreatenew";
   public static final String SAVEANDNEWPATIENT = "saveandnewpatient";
   public static final String SAVECONFIRM = "saveconfirm";
   public static final String SAVEALL = "saveall";
   public static final String SAVEANDNEXT = "saveandnext";
   public static final String SAVEANDPREV = "saveandprev";
   public static final String SAVEANDUPLOAD = "saveandupload";
   public static final String SAVEANDSCAN = "saveandscan";
   public static final String UPLOAD = "upload";
   public static final String PRINT = "print";
   public static final String UNFINAL = "unfinal";
   public static final String DELETEADDENDUM = "deleteaddendum";
   public static final String BACK = "back";
   public static final String RECORDOPER = "recordoper";
   public static final String POPUPADDRECORD = "popupaddrecord";
   public static final String COPY = "copy";
   public static final String SKIP = "skip";
   public static final String LOG = "log";
   
   /**
    * Subtypes of the complex family.
    */
   protected static final String REPORTBUTTONS = "reportbuttons";
   protected static final String TIMELINEBUTTONS = "timelinebuttons";
   
   /**
    * Subtypes of the counter family.
    */
   protected static final String CHAR = "char";
   protected static final String WORD = "word";
   
   /**
    * Input subtypes. Some strings repeat across families: "datetime" here and in DATETIMELABEL,
    * and "generic" here and in GENERICLABEL. They do not collide because each family has its own
    * inner map.
    */
   protected static final String DATETIMEINPUT = "datetime";
   protected static final String RADIOLOGISTCOMBO = "radiologist";
   protected static final String TRANSCRIPTIONIST = "transcriptionist";
   protected static final String STATUSINPUT = "status";
   protected static final String TEXTAREA = "textarea";
   protected static final String RICHTEXT = "richtext";
   protected static final String NOTE = "note";
   protected static final String INDICATOR = "indicator";
   protected static final String GENERICINPUT = "generic";
   protected static final String GENERICSELECTABLEINPUT = "genericSelectable";
   protected static final String FOREIGNID = "foreignid";
   protected static final String POPUPID = "popupid";
   protected static final String FILTEREDID = "filteredid";
   protected static final String FILTEREDEXCEPTID = "filteredexceptid";
   protected static final String CHECKBOX = "checkbox";
   protected static final String ORDERPROCEDURE = "orderprocedure";
   protected static final String GENERATEDINPUT = "generated";
   protected static final String RESTRICTABLEINPUT = "restrictable";
   protected static final String TYPEAHEAD = "typeahead";
   protected static final String SELECTINPUT = "select";
   protected static final String MULTIVALUEINPUT = "multivalue";
   protected static final String USERIDINPUT = "userid";
   
   
   /**
    * Label subtypes; each is looked up only in the label map.
    */
   protected static final String ADDENDUMINDICATOR = "addendumindicator";
   protected static final String ATTACHMENTS = "attachments";
   protected static final String DATETIMELABEL = "datetime";
   protected static final String IMAGE = "image";
   protected static final String INSTITUTION = "institution";
   protected static final String KEYIMAGESCOUNT = "keyimagescount";
   protected static final String REPORTIMAGES = "reportimages";
   protected static final String REPORTSTATUS = "reportstatus";
   protected static final String TEXT = "text";
   protected static final String LISTNAME = "listname";
   protected static final String GENERICLABEL = "generic";
   protected static final String GENERICTITLE = "title";
   protected static final String HEADER = "header";
   protected static final String CURRENTDT = "currentdt";
   protected static final String SYCM = "studycomments";
   protected static final String EXPRESSION = "expression";
   
   /**
    * Misc subtypes.
    */
   protected static final String APPLYTOSHORTCUT = "applyToShortcut";
   protected static final String SENDREPORTHL7 = "sendreporthl7";
   
   protected static final String SHREDEDIT = "shredEdit";
   
   protected static final String AGGREGATEDECOY = "aggregatedecoy";

   /**
    * URL subtypes; "report" also equals SRCREPORT, but only the url inner map uses this one as a
    * key.
    */
   protected static final String LISTURL = "list";
   protected static final String OPENURL = "open";
   protected static final String QUICKVIEWURL = "quickview";
   protected static final String REPORTURL = "report";
   
   /**
    * Outer key is the family (type), inner key the subtype, value the class to create. It is
    * filled only in the static block below, and the shown code only reads it afterwards.
    */
   private static final Map<String,Map<String,Class<?>>> MACROMAP = new HashMap<String,Map<String,Class<?>>>();

   /**
    * Each registered class is created through the first constructor reflection reports, called
    * with the parent alone. So every class added here needs a constructor taking just a
    * LayoutPart, and should declare no other.
    */
   static
   {
      // A subtype put twice in the same map would keep only the later class, so each key in a
      // family must be distinct.
      Map<String,Class<?>> buttonMap = new HashMap<String,Class<?>>();
      buttonMap.put(ADDNOTE, AddNoteButtonMacro.class);
      buttonMap.put(APPROVE, ApproveButtonMacro.class);
      buttonMap.put(CANCEL, CancelButtonMacro.class);
      buttonMap.put(CAROUSEL, CarouselButtonMacro.class);
      buttonMap.put(DICTATION, DictationButtonMacro.class);
      buttonMap.put(REDICTATION, RedictationButtonMacro.class);
      buttonMap.put(RETRIEVE, RetrieveButtonMacro.class);
      buttonMap.put(STUDYVALUESSELECT, StudyValuesSelectorButtonMacro.class);
      buttonMap.put(SAVE, SaveButtonMacro.class);
      buttonMap.put(UNFINAL, UnfinalButtonMacro.class);
      buttonMap.put(DELETEADDENDUM, RemoveAddendumButtonMacro.class);
      buttonMap.put(BACK, BackButtonMacro.class);
      buttonMap.put(RECORDOPER, RecordButtonMacro.class);
      buttonMap.put(POPUPADDRECORD, PopupAddRecordButtonMacro.class);
      buttonMap.put(SAVEANDCREATEORDER, SaveAndCreateOrderButtonMacro.class);
      buttonMap.put(SAVEANDSCHEDULE, SaveAndScheduleButtonMacro.class);
      buttonMap.put(SAVECONFIRM, SaveConfirmButtonMacro.class);
      buttonMap.put(SAVEANDNEWPATIENT, SaveAndNewPatientButtonMacro.class);
      buttonMap.put(SAVEANDCREATECLONE, SaveAndCreateCloneButtonMacro.class);
      buttonMap.put(SAVEANDCREATENEW, SaveAndCreateNewButtonMacro.class);
      buttonMap.put(SAVEALL, SaveAllButtonMacro.class);
      buttonMap.put(SAVEANDNEXT, SaveAndNextButtonMacro.class);
      buttonMap.put(SAVEANDPREV, SaveAndPrevButtonMacro.class);
      buttonMap.put(SAVEANDUPLOAD, SaveAndUploadButtonMacro.class);
      buttonMap.put(SAVEANDSCAN, SaveAndScanButtonMacro.class);
      buttonMap.put(UPLOAD, UploadButtonMacro.class);
      buttonMap.put(PRINT, PrintButtonMacro.class);
      buttonMap.put(COPY, CopyButtonMacro.class);
      buttonMap.put(SKIP, SkipButtonMacro.class);
      buttonMap.put(LOG, LogButtonMacro.class);
      // Families are registered under their type name only after their inner map is complete.
      MACROMAP.put(BUTTON, buttonMap);
      
      // Complex macros.
      Map<String,Class<?>> complexMap = new HashMap<String,Class<?>>();
      complexMap.put(REPORTBUTTONS, ReportButtonsMacro.class);
      complexMap.put(TIMELINEBUTTONS, TimeLineButtonsMacro.class);
      MACROMAP.put(COMPLEX, complexMap);
      
      // Counter macros.
      Map<String,Class<?>> counterMap = new HashMap<String,Class<?>>();
      counterMap.put(CHAR, CharCounterMacro.class);
      counterMap.put(WORD, WordCounterMacro.class);
      MACROMAP.put(COUNTER, counterMap);
      
      // Input macros.
      Map<String,Class<?>> inputMap = new HashMap<String,Class<?>>();
      inputMap.put(DATETIMEINPUT, DateTimeInputMacro.class);
      inputMap.put(RADIOLOGISTCOMBO, RadiologistInputMacro.class);
      inputMap.put(TRANSCRIPTIONIST, TranscriptionistInputMacro.class);
      inputMap.put(STATUSINPUT, StatusInputMacro.class);
      inputMap.put(TEXTAREA, TextAreaInputMacro.class);
      inputMap.put(RICHTEXT, RichTextAreaInputMacro.class);
      inputMap.put(NOTE, NoteInputMacro.class);
      inputMap.put(INDICATOR, IndicatorInputMacro.class);
      inputMap.put(GENERICINPUT, GenericDBInputMacro.class);
      inputMap.put(GENERICSELECTABLEINPUT, GenericSelectableInputMacro.class);
      inputMap.put(FOREIGNID, ForeignIDInputMacro.class);
      inputMap.put(POPUPID, PopupIDSelectorInputMacro.class);
      inputMap.put(FILTEREDID, NatLimitedFIDInputMacro.class);
      inputMap.put(FILTEREDEXCEPTID, NatLimitedFIDInputExceptMyselfMacro.class);
      inputMap.put(CHECKBOX, CheckBoxInputMacro.class);
      inputMap.put(ORDERPROCEDURE, OrderProcedureInputMacro.class);
      inputMap.put(GENERATEDINPUT, GeneratedDBInputMacro.class);
      inputMap.put(USERIDINPUT, UserIDInputMacro.class);
      inputMap.put(RESTRICTABLEINPUT, RestrictableInputMacro.class);
      inputMap.put(TYPEAHEAD, TypeAheadInputMacro.class);
      inputMap.put(SELECTINPUT, SelectInputMacro.class);
      inputMap.put(MULTIVALUEINPUT, MultiValueInputMacro.class);
      MACROMAP.put(INPUT, inputMap);
      
      // Label macros.
      Map<String,Class<?>> labelMap = new HashMap<String,Class<?>>();
      labelMap.put(ADDENDUMINDICATOR, AddendumIndicatorMacro.class);
      labelMap.put(ATTACHMENTS, AttachmentsLabelMacro.class);
      labelMap.put(DATETIMELABEL, DateTimeLabelMacro.class);
      labelMap.put(IMAGE, ImageLabelMacro.class);
      labelMap.put(INSTITUTION, InstitutionLabelMacro.class);
      labelMap.put(KEYIMAGESCOUNT, KeyImagesCounterMacro.class);
      labelMap.put(REPORTIMAGES, ReportImagesMacro.class);
      labelMap.put(REPORTSTATUS, ReportStatusMacro.class);
      labelMap.put(TEXT, TextLabelMacro.class);
      labelMap.put(LISTNAME, ListLabelMacro.class);
      labelMap.put(GENERICLABEL, GenericDBLabelMacro.class);
      labelMap.put(GENERICTITLE, GenericTitleMacro.class);
      labelMap.put(HEADER, HeaderLabelMacro.class);
      labelMap.put(CURRENTDT, CurrentDTLabelMacro.class);
      labelMap.put(SYCM, StudyCommentMacro.class);
      labelMap.put(EXPRESSION, ExpressionLabelMacro.class);
      MACROMAP.put(LABEL, labelMap);
      
      // Misc macros.
      Map<String,Class<?>> miscMap = new HashMap<String,Class<?>>();
      miscMap.put(SENDREPORTHL7, HL7TestMiscMacro.class);
      miscMap.put(SHREDEDIT, ShredEditMacro.class);
      miscMap.put(APPLYTOSHORTCUT, ApplyToShortcutMacro.class);
      miscMap.put(AGGREGATEDECOY, AggregateDecoyMacro.class);
      MACROMAP.put(MISC, miscMap);
      
      // URL macros.
      Map<String,Class<?>> urlMap = new HashMap<String,Class<?>>();
      urlMap.put(LISTURL, ListURLMacro.class);
      urlMap.put(OPENURL, OpenURLMacro.class);
      urlMap.put(QUICKVIEWURL, QuickViewURLMacro.class);
      urlMap.put(REPORTURL, ReportURLMacro.class);
      MACROMAP.put(URL, urlMap);
   }
   
   
   
   
   /**
    * Default for macros that never ask for focus; a subclass returns an element id to request it.
    */
   public String getFocusID(DBLayoutDataSource ds)
   {
      return null;
   }
   
   /* Takes this macro's own focus id if it grabs focus or no focus is set yet. */
   public final String getFocusID(DBLayoutDataSource ds, String curr_foc)
   {
      // Starts from the focus already chosen, so it is returned unchanged unless this macro
      // qualifies.
      String retval = curr_foc;
      String new_foc = getFocusID(ds);
      
      // Worked cases: current "a" and new "b" give "a"; with grabfocus "true" they give "b";
      // current null or "" with new "b" gives "b"; new null always leaves the current value.
      if( ("true".equals(getProperty("grabfocus")) ||
            retval == null ||
            "".equals(retval) ) &&
            new_foc != null )
            retval = new_foc;
      
      return retval;
   }
   
   /**
    * Returns the inner map's live key set, not a copy, so removing from it would drop
    * registrations. Its order is HashMap order, not registration order. An unknown type gives null
    * rather than an empty set.
    */
   public static final Set<String> getSubtypes(String typename)
   {
      if( MACROMAP.containsKey(typename) )
         return MACROMAP.get(typename).keySet();
      return null;
   }
   
   /**
    * Properties are not set here; getMacro and clone assign them through setProperties right after
    * construction.
    */
   public Macro(LayoutPart parent)
   {
      super(parent, null);
   }
   
   /**
    * All Macros implementing new logic must override this to
    * check that everything is set up correctly.
    * This method should only be used for "extreme" checking.
    * Another method checkProperties() (declared abstract) exists for
    * property checking.
    */
   public void check() throws IMException
   {
   }

   /**
    * All Macros implementing new logic must override this to
    * check that all properties of the macro have been set up
    * correctly, e.g. all required ones exist, all known ones
    * contain only valid values and so on...
    */
   public abstract void checkProperties() throws IMException;

   /**
    * Writes the macro back as a self-closing tag built from its current properties, the same shape
    * getMacro reads.
    */
   public String generateXML(String prefix)
   {
      return prefix+"<macro"+props2attribs(m_properties)+"/>";
   }

   /**
    * This method is used during layout parsing to parse out macros.
    * It will automatically construct a macro with correct content as given,
    * check its properties and create an error macro instead if type or
    * subtype is missing or invalid.
    *
    * Returns the input remaining after the macro tag.
    */
   public static String getMacro(String tail, List<Macro> macros, LayoutPart parent)
      throws IMException
   {
      // Kept whole so the error branch can quote exactly the text of the tag it consumed.
      String input = tail;
      String remain = "";
      // This is a programming error rather than a layout error, so it is unchecked instead of an
      // IMException; callers must test the prefix first.
      if( !tail.startsWith("<macro") )
         throw new RuntimeException("No valid macro found at the beginning of input: "+tail);

      // Drops the six characters of "<macro" and any whitespace before the first attribute.
      tail = tail.substring(6).trim();
      Properties props = new Properties();

      // Each parseAttribute call adds one attribute to props and returns the text after it; the
      // loop stops at the tag's end, either "/>" or ">".
      while( !tail.startsWith("/>") && !tail.startsWith(">") )
         tail = parent.parseAttribute(tail, props, null);
      // Drops the first closing character. For "/>rest" that leaves ">rest", which the next line
      // cuts to "rest". For ">rest" it leaves "rest" directly.
      remain = tail.substring(1);
      if( remain.startsWith(">") ) remain = remain.substring(1);
      
      // Both attributes must be present; their values are validated only later, in the factory.
      if( props.containsKey(TYPE) && props.containsKey(SUBTYPE) )
      {
         // May still return a MacroError when the type or subtype is not registered.
         Macro newmacro = getMacro(props,parent);
         // Added before checking so a macro that fails its checks still shows up in the layout,
         // carrying its message.
         macros.add(newmacro);
         
         try
         {
           // Check failures don't abort parsing; they are recorded
           // as the macro's error message instead.
           newmacro.checkProperties();
           // Runs only when checkProperties passed, because an exception skips it. The factory's
           // setProperties has already run checkProperties once, so this is a second run on the
           // same properties.
           newmacro.check();
         }
         catch( IMException e )
         {
            // Overwrites whatever setProperties stored, so the last failing check decides the
            // message.
            newmacro.m_serror = e.getMessage();
         }
      }
      else
      {
         // Quotes the consumed tag. For input "<macro type='x'/>rest" (21 characters) and remain
         // "rest" (4), the first 17 characters are kept, which is the whole tag.
         Macro newmacro = new MacroError(parent,
                        "Type or SubType definition missing in macro:"+input.substring(0,input.length()-remain.length()));
         // Attributes are kept even on error so the tag's data is not lost from the layout.
         newmacro.setProperties(props);
         macros.add(newmacro);
      }
      return remain;
   }

   /**
    * This is our little factory method;
    * given properties, it creates a new instance of a Macro-derived object
    * that is capable of handling given type of macro.
    */
   private static Macro getMacro(Properties props, LayoutPart parent)
   {
      // Either value is null when absent. HashMap.containsKey(null) is false here, so a null type
      // becomes an "Invalid macro type: null" error rather than a failure.
      String type = props.getProperty(TYPE);
      String subtype = props.getProperty(SUBTYPE);

      Macro retval = null;
      
      if( MACROMAP.containsKey(type) )
      {
         Map<String,Class<?>> submap = MACROMAP.get(type);
         if( submap.containsKey(subtype) )
         {
            Class<?> meclass = submap.get(subtype);
            try
            {
               Object[] args = { parent };
               // The one-element array becomes the constructor's argument list, so the first
               // declared constructor must take exactly one parameter accepting the parent. A
               // mismatch throws IllegalArgumentException, which is not caught here and propagates
               // unchecked.
               retval = (Macro)(meclass.getDeclaredConstructors()[0])
                  .newInstance(args);
               // Runs the subclass's checkProperties on the new object; a failure is stored in
               // m_serror rather than thrown.
               retval.setProperties(props);
            }
            catch( InstantiationException ie )
            {
               // All three reflection failures are turned into unchecked exceptions, so getMacro's
               // callers see only IMException for layout problems.
               throw new RuntimeException("Instantiation of class \""+
                                          meclass.getName()+"\" failed!");
            }
            catch( IllegalAccessException iae )
            {
               throw new RuntimeException("Accessing class \""+
                                          meclass.getName()+"\" failed!");
            }
            catch( InvocationTargetException ite )
            {
               // InvocationTargetException means the constructor itself threw.
               throw new RuntimeException("Class with name \""+
                                            meclass.getName()+
                                            "\" seems to have a messed up constructor set!");
            }
         }
         else
         {
            // Assigns the field directly rather than calling setProperties, so no checkProperties
            // run touches this error macro's m_serror.
            retval = new MacroError(parent, "Invalid macro subtype: "+subtype);
            retval.m_properties = props;
         }
      }
      else
      {
         // Same direct assignment for an unknown type.
         retval = new MacroError(parent, "Invalid macro type: "+type);
         retval.m_properties = props;
      }
      return retval;
   }

   public void parseXML(String macro, BufferedReader buff)
      throws IMException
   {
      // Macros never parse themselves from a reader; the static getMacro handles the tag text
      // instead.
      throw new RuntimeException("Macros parse their XML part through getMacro method!");
   }

   public String getPropertiesForm(String prefix, IMSession isess)
   {
      // Unsupported for every macro; calling it always throws.
      throw new RuntimeException("getPropertiesForm is unimplemented for macros...");
   }

   public void setProperties(Properties props)
   {
      // Replaces the whole property set; it does not merge with the previous one.
      m_properties = props;
      // Validation never escapes as an exception. Success clears any earlier message, and failure
      // stores the new one, so m_serror always reflects the latest properties.
      try
      {
         checkProperties();
         m_serror = null;
      }
      catch( IMException e )
      {
         m_serror = e.getMessage();
      }
   }
   
   public List<LayoutPart> getChildren()
   {
      // Macros are leaves, so they return the shared empty list rather than allocating one each
      // time.
      return EMPTYCHILDLIST;
   }
   
   public boolean isVisible(OperatingMode mode,LayoutDataSource rp)
   {
      // Macros are visible in every mode and for every data source unless a subclass overrides
      // this.
      return true;
   }

   public void checkErrorMessages() throws IMException
   {
      /* Macros are checked for error messages in their setProperties and check()
       * -methods - no need to check here also. */
   }
   
   /**
    * Matches only the macro's own "id" property. It skips itself when it is the caller, so a part
    * searching from itself does not find itself. The id argument must be non-null, since id.equals
    * is called on it.
    */
   public LayoutPart getDescendant(String id, LayoutPart caller)
   {
      LayoutPart lp = null;
      if( !equals(caller) )
      {
         String retval = getProperty("id");
         if( id.equals(retval) )
            lp = this;
      }
      return lp;
   }
   
   public void addChild(String prefix, String xml_data, IMRequest req)
      throws IMException
   {
      // Every child-editing method throws an unchecked exception even though IMException is
      // declared, because a macro has no children to edit.
      throw new RuntimeException("This method has no meaning for Macros!!!");
   }

   public void removeChild(String id)
         throws IMException
   {
      throw new RuntimeException("This method has no meaning for Macros!!!");
   }

   public void fwdChild(String id)
         throws IMException
   {
      throw new RuntimeException("This method has no meaning for Macros!!!");
   }

   public void bckChild(String id)
         throws IMException
   {
      throw new RuntimeException("This method has no meaning for Macros!!!");
   }
   
   /* This is overridden for macros that are always shown. */
   public boolean dontHideMe()
   {
      // Default is hideable; subclasses return true to stay shown.
      return false;
   }

   public boolean isInvisible()
   {
      // Defaults so a macro counts as neither invisible nor tight unless a subclass overrides
      // these.
      return false;
   }
   
   public boolean isTight()
   {
      return false;
   }
   
   /* Creates a clone of this LayoutPart with given parent part. */
   public LayoutPart clone(LayoutPart parent)
      throws IllegalArgumentException,
             InstantiationException,
             IllegalAccessException,
             InvocationTargetException
   {
      // Uses the same first-declared-constructor rule as the factory, so the clone is the same
      // concrete class bound to the new parent.
      Object[] args = { parent };
      Macro retval = (Macro)(getClass().getDeclaredConstructors()[0]).newInstance(args);
      // A fresh Properties object receives the entries, so adding or removing keys on the clone
      // leaves the original's map untouched.
      Properties newprops = new Properties();
      newprops.putAll(m_properties);
      // Rechecks the copied properties, so the clone's m_serror is computed anew rather than
      // copied.
      retval.setProperties(newprops);
      return retval;
   }
   
   /* This method takes care of setting macroprops in case
    * we've been called by dummy layoutdatasource */
   public final String getMacroHtml(String prefix, OperatingMode mode, LayoutDataSource rp, String caller_content)
   {
      // Only the dummy data source receives the macro's properties; other data sources go straight
      // to rendering. The method is final so every macro goes through this step.
      if( rp instanceof DummyLayoutDataSource )
      {
         DummyLayoutDataSource ds = (DummyLayoutDataSource)rp;
         // Hands over this macro's current properties object.
         ds.setMacroProps(m_properties);
      }
      
      // The actual rendering is done by getHtml; this wrapper adds nothing to the markup itself.
      return getHtml(prefix, mode, rp, caller_content);
   }
}
