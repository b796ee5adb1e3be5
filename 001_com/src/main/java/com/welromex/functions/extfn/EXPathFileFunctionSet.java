/*
 * Implements the EXPath File module for Saxon as one stateless function library: init binds each
 * function name and arity to a SystemFunction subclass with its argument and result types, and
 * Saxon later invokes that subclass's call method with evaluated arguments. The call methods turn
 * path strings into java.io.File objects through toFile or one of its checking wrappers, run the
 * file-system operation with java.io or java.nio, and raise XPathException values whose error
 * codes are QNames in the module namespace. Writing functions return the empty sequence, while
 * query and read functions return strings, booleans, integers, date-times or base64Binary values.
 * Shared static helpers do the serialization, recursive copy and delete, temporary-file cleanup
 * and strict-decoding reader construction that several functions need.
 */
package com.welromex.functions.extfn;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.function.IntPredicate;

import javax.xml.transform.Result;
import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.Query;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.ErrorExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.functions.URIQueryParameters;
import net.sf.saxon.functions.UnparsedTextFunction;
import net.sf.saxon.functions.registry.BuiltInFunctionSet;
import net.sf.saxon.lib.Feature;
import net.sf.saxon.lib.SerializerFactory;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.LazySequence;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.serialize.SerializationParamsHandler;
import net.sf.saxon.serialize.SerializationProperties;
import net.sf.saxon.serialize.charcode.XMLCharacterData;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.XmlProcessingException;
import net.sf.saxon.transpile.CSharp;
import net.sf.saxon.tree.iter.TextLinesIterator;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.Base64BinaryValue;
import net.sf.saxon.value.BigDecimalValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.DateTimeValue;
import net.sf.saxon.value.DayTimeDurationValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.z.IntPredicateLambda;

/**
 * Implementation of the file functions defined in the EXPath File module.
 * Based on EXPath 1.0
 */
public class EXPathFileFunctionSet extends BuiltInFunctionSet {

    /**
     * Get the singular instance of this function library (which is stateless)
     *
     * @return the singular instance
     */

    public static EXPathFileFunctionSet getInstance() {
        // Returns the single eagerly built instance, so by the time any caller has it, every
        // registration in init has already run.
        return THE_INSTANCE;
    }

    /**
     * This initialiser precedes the other static fields, so the non-constant ones declared below
     * (VERSION, NAMESPACE, ERROR_NAMESPACE, NEWLINE) are not yet assigned while the constructor
     * and init run; code reached from init must not read them.
     */
    private final static EXPathFileFunctionSet THE_INSTANCE = new EXPathFileFunctionSet();

    /**
     * Private Constructor
     */

    private EXPathFileFunctionSet() {
        // Registration happens exactly once, here, because the constructor is private and the only
        // call to it builds THE_INSTANCE.
        init();
    }

    /**
     * Each register call pairs a local name and arity with a constructor reference, a result type
     * and cardinality, and per-argument types. Overloads of one name share a class that tells them
     * apart by arguments.length at call time: file:list with one argument gives FileList an array
     * of length 1 (not recursive, no filter), while the three-argument form makes both the length
     * > 1 and length > 2 branches fire.
     */
    private void init() {
        // Argument and result settings are numeric flags for BuiltInFunctionSet. ONE appears on
        // single-valued arguments and STAR on sequence arguments and results; functions with side
        // effects share the 8704 property set.
        register("append", 2,
                e -> e.populate(FileAppend::new, AnyItemType.getInstance(), STAR, 8704)
                        .arg(0, BuiltInAtomicType.STRING, ONE, null)
                        .arg(1, AnyItemType.getInstance(), STAR, null));
        // The extra argument must be a single element node; FileAppend casts it to NodeInfo and
        // reads serialization parameters from it whenever arguments.length > 2.
        register("append", 3,
                e -> e.populate(FileAppend::new, AnyItemType.getInstance(), STAR, 8704)
                        .arg(0, BuiltInAtomicType.STRING, ONE, null)
                        .arg(1, AnyItemType.getInstance(), STAR, null)
                        .arg(2, NodeKindTest.ELEMENT, ONE, null));
        // Exactly one base64Binary item is required, which lets FileAppendBinary cast head()
        // straight to Base64BinaryValue.
        register("append-binary", 2,
                e -> e.populate(FileAppendBinary::new, AnyItemType.getInstance(), STAR, 8704)
                        .arg(0, BuiltInAtomicType.STRING, ONE, null)
                        .arg(1, BuiltInAtomicType.BASE64_BINARY, ONE, null));
        // Two-argument form; FileAppendText then encodes with UTF-8.
        register("append-text", 2,
                e -> e.populate(FileAppendText::new, AnyItemType.getInstance(), STAR, 8704)
                        .arg(0, BuiltInAtomicType.STRING, ONE, null)
                        .arg(1, BuiltInAtomicType.STRING, ONE, null));
        // The third string is the encoding name handed to OutputStreamWriter in place of the UTF-8
        // default.
        register("append-text", 3,
                e -> e.populate(FileAppendText::new, AnyItemType.getInstance(), STAR, 8704)
                        .arg(0, BuiltInAtomicType.STRING, ONE, null)
                        .arg(1, BuiltInAtomicType.STRING, ONE, null)
                        .arg(2, BuiltInAtomicType.STRING, ONE, null));
        // Lines are declared with STAR, so an empty sequence is legal; FileAppendTextLines then
        // opens the file in append mode, creating it if missing, and writes nothing.
        register("append-text-lines", 2,
                e -> e.populate(FileAppendTextLines::new, AnyItemType.getInstance(), STAR, 8704)
                        .arg(0, BuiltInAtomicType.STRING, ONE, null)
                        .arg(1, BuiltInAtomicType.STRING, STAR, null));
        // The third argument overrides the UTF-8 default encoding used for every appended line and
        // line separator.
        register("append-text-lines", 3,
                e -> e.populate(FileAppendTextLines::new, AnyItemType.getInstance(), STAR, 8704)
                        .arg(0, BuiltInAtomicType.STRING, ONE, null)
                        .arg(1, BuiltInAtomicType.STRING, STAR, null)
                        .arg(2, BuiltInAtomicType.STRING, ONE, null));
        // The base-dir result uses OPT, the same as parent, because it may be empty.
        register("base-dir", 0,
                e -> e.populate(FileBaseDir::new, AnyItemType.getInstance(), OPT, 0));
        // Yields zero or more strings, one absolute path per directory entry.
        register("children", 1,
                e -> e.populate(FileChildren::new, BuiltInAtomicType.STRING, STAR, 512)
                        .arg(0, BuiltInAtomicType.STRING, ONE, null));
        // Both arguments are single path strings; FileCopy decides from the file system whether
        // they name files or directories.
        register("copy", 2,
                e -> e.populate(FileCopy::new, AnyItemType.getInstance(), STAR, 8704)
                        .arg(0, BuiltInAtomicType.STRING, ONE, null)
                        .arg(1, BuiltInAtomicType.STRING, ONE, null));
        // One path argument; FileCreateDir creates missing ancestors too.
        register("create-dir", 1,
                e -> e.populate(FileCreateDir::new, AnyItemType.getInstance(), STAR, 8704)
                        .arg(0, BuiltInAtomicType.STRING, ONE, null));
        // Without a directory argument, File.createTempFile places the reserved name in the JVM's
        // default temporary directory.
        register("create-temp-dir", 2,
                e -> e.populate(FileCreateTempDir::new, AnyItemType.getInstance(), STAR, 8704)
                        .arg(0, BuiltInAtomicType.STRING, ONE, null)
                        .arg(1, BuiltInAtomicType.STRING, ONE, null));
        // The third argument names the directory in which the temporary directory is created,
        // resolved through toFile.
        register("create-temp-dir", 3,
                e -> e.populate(FileCreateTempDir::new, AnyItemType.getInstance(), STAR, 8704)
                        .arg(0, BuiltInAtomicType.STRING, ONE, null)
                        .arg(1, BuiltInAtomicType.STRING, ONE, null)
                        .arg(2, BuiltInAtomicType.STRING, ONE, null));
        // Two-argument form creates the file in the JVM's default temporary directory.
        register("create-temp-file", 2,
                e -> e.populate(FileCreateTempFile::new, AnyItemType.getInstance(), STAR, 8704)
                        .arg(0, BuiltInAtomicType.STRING, ONE, null)
                        .arg(1, BuiltInAtomicType.STRING, ONE, null));
        // The third argument is the parent directory for the new file, resolved through toFile.
        register("create-temp-file", 3,
                e -> e.populate(FileCreateTempFile::new, AnyItemType.getInstance(), STAR, 8704)
                        .arg(0, BuiltInAtomicType.STRING, ONE, null)
                        .arg(1, BuiltInAtomicType.STRING, ONE, null)
                        .arg(2, BuiltInAtomicType.STRING, ONE, null));
        // No arguments and exactly one string result, built from toFile(".") so it follows the
        // same base-directory rule as relative paths.
        register("current-dir", 0,
                e -> e.populate(FileCurrentDir::new, BuiltInAtomicType.STRING, ONE, 0));
        register("delete", 1,
                e -> e.populate(FileDelete::new, AnyItemType.getInstance(), STAR, 8704)
                        .arg(0, BuiltInAtomicType.STRING, ONE, null));
        // The boolean second argument switches FileDelete to recursive removal of a directory and
        // its contents.
        register("delete", 2,
                e -> e.populate(FileDelete::new, AnyItemType.getInstance(), STAR, 8704)
                        .arg(0, BuiltInAtomicType.STRING, ONE, null)
                        .arg(1, BuiltInAtomicType.BOOLEAN, ONE, null));
        // No arguments; returns the platform's File.separator.
        register("dir-separator", 0,
                e -> e.populate(FileDirSeparator::new, BuiltInAtomicType.STRING, ONE, 0));
        // Never raises a not-found error: a missing path simply yields false.
        register("exists", 1,
                e -> e.populate(FileExists::new, BuiltInAtomicType.BOOLEAN, ONE, 512)
                        .arg(0, BuiltInAtomicType.STRING, ONE, null));
        register("is-dir", 1,
                e -> e.populate(FileIsDir::new, BuiltInAtomicType.BOOLEAN, ONE, 512)
                        .arg(0, BuiltInAtomicType.STRING, ONE, null));
        register("is-file", 1,
                e -> e.populate(FileIsFile::new, BuiltInAtomicType.BOOLEAN, ONE, 512)
                        .arg(0, BuiltInAtomicType.STRING, ONE, null));
        // The dateTimeStamp result is computed by adding the file's modification time in
        // milliseconds to the epoch dateTime.
        register("last-modified", 1,
                e -> e.populate(FileLastModified::new, BuiltInAtomicType.DATE_TIME_STAMP, ONE, 512)
                        .arg(0, BuiltInAtomicType.STRING, ONE, null));
        register("line-separator", 0,
                e -> e.populate(FileLineSeparator::new, BuiltInAtomicType.STRING, ONE, 0));
        // One-argument form lists only the immediate entries, with no name filter.
        register("list", 1,
                e -> e.populate(FileList::new, BuiltInAtomicType.STRING, STAR, 512)
                        .arg(0, BuiltInAtomicType.STRING, ONE, null));
        // The boolean argument requests recursion into subdirectories.
        register("list", 2,
                e -> e.populate(FileList::new, BuiltInAtomicType.STRING, STAR, 512)
                        .arg(0, BuiltInAtomicType.STRING, ONE, null)
                        .arg(1, BuiltInAtomicType.BOOLEAN, ONE, null));
        // The third argument is a glob pattern converted to a filename filter by
        // URIQueryParameters.makeGlobFilter.
        register("list", 3,
                e -> e.populate(FileList::new, BuiltInAtomicType.STRING, STAR, 512)
                        .arg(0, BuiltInAtomicType.STRING, ONE, null)
                        .arg(1, BuiltInAtomicType.BOOLEAN, ONE, null)
                        .arg(2, BuiltInAtomicType.STRING, ONE, null));
        // Both paths are single strings; FileMove requires the source to exist.
        register("move", 2,
                e -> e.populate(FileMove::new, AnyItemType.getInstance(), STAR, 8704)
                        .arg(0, BuiltInAtomicType.STRING, ONE, null)
                        .arg(1, BuiltInAtomicType.STRING, ONE, null));
        // Returns a single string, which is empty for "/" and "".
        register("name", 1,
                e -> e.populate(FileName::new, BuiltInAtomicType.STRING, ONE, 512)
                        .arg(0, BuiltInAtomicType.STRING, ONE, null));
        // Optional result: FileParent returns the empty sequence for the path "/".
        register("parent", 1,
                e -> e.populate(FileParent::new, BuiltInAtomicType.STRING, OPT, 512)
                        .arg(0, BuiltInAtomicType.STRING, ONE, null));
        register("path-separator", 0,
                e -> e.populate(FilePathSeparator::new, BuiltInAtomicType.STRING, ONE, 0));
        // Returns the canonical native path, and fails with not-found if nothing exists there.
        register("path-to-native", 1,
                e -> e.populate(FilePathToNative::new, BuiltInAtomicType.STRING, ONE, 512)
                        .arg(0, BuiltInAtomicType.STRING, ONE, null));
        // Result is a single anyURI built from the path.
        register("path-to-uri", 1,
                e -> e.populate(FilePathToUri::new, BuiltInAtomicType.ANY_URI, ONE, 512)
                        .arg(0, BuiltInAtomicType.STRING, ONE, null));
        // Reads the whole file when only the path is given.
        register("read-binary", 1,
                e -> e.populate(FileReadBinary::new, BuiltInAtomicType.BASE64_BINARY, ONE, 512)
                        .arg(0, BuiltInAtomicType.STRING, ONE, null));
        // The integer second argument is a byte offset; the length defaults to the rest of the
        // file.
        register("read-binary", 2,
                e -> e.populate(FileReadBinary::new, BuiltInAtomicType.BASE64_BINARY, ONE, 512)
                        .arg(0, BuiltInAtomicType.STRING, ONE, null)
                        .arg(1, BuiltInAtomicType.INTEGER, ONE, null));
        // The third integer is an explicit byte count; offset plus length must not exceed the file
        // size.
        register("read-binary", 3,
                e -> e.populate(FileReadBinary::new, BuiltInAtomicType.BASE64_BINARY, ONE, 512)
                        .arg(0, BuiltInAtomicType.STRING, ONE, null)
                        .arg(1, BuiltInAtomicType.INTEGER, ONE, null)
                        .arg(2, BuiltInAtomicType.INTEGER, ONE, null));
        // Decodes the whole file as UTF-8 when no encoding is given.
        register("read-text", 1,
                e -> e.populate(FileReadText::new, BuiltInAtomicType.STRING, ONE, 512)
                        .arg(0, BuiltInAtomicType.STRING, ONE, null));
        // The second argument names the charset used by the strict decoder in
        // getInputStreamReader.
        register("read-text", 2,
                e -> e.populate(FileReadText::new, BuiltInAtomicType.STRING, ONE, 512)
                        .arg(0, BuiltInAtomicType.STRING, ONE, null)
                        .arg(1, BuiltInAtomicType.STRING, ONE, null));
        // Returns one string per line, produced lazily by TextFileLinesIterator.
        register("read-text-lines", 1,
                e -> e.populate(FileReadTextLines::new, BuiltInAtomicType.STRING, STAR, 512)
                        .arg(0, BuiltInAtomicType.STRING, ONE, null));
        register("read-text-lines", 2,
                e -> e.populate(FileReadTextLines::new, BuiltInAtomicType.STRING, STAR, 512)
                        .arg(0, BuiltInAtomicType.STRING, ONE, null)
                        .arg(1, BuiltInAtomicType.STRING, ONE, null));
        // Returns an absolute path, with a trailing separator when it names a directory.
        register("resolve-path", 1,
                e -> e.populate(FileResolvePath::new, BuiltInAtomicType.STRING, ONE, 512)
                        .arg(0, BuiltInAtomicType.STRING, ONE, null));
        // Directories report zero; a missing path raises not-found.
        register("size", 1,
                e -> e.populate(FileSize::new, BuiltInAtomicType.INTEGER, ONE, 512)
                        .arg(0, BuiltInAtomicType.STRING, ONE, null));
        // No arguments; the result comes from the java.io.tmpdir system property with a trailing
        // separator guaranteed.
        register("temp-dir", 0,
                e -> e.populate(FileTempDir::new, BuiltInAtomicType.STRING, ONE, 512));
        // write uses the same 8704 property set as the other writers.
        register("write", 2,
                e -> e.populate(FileWrite::new, AnyItemType.getInstance(), STAR, 8704)
                        .arg(0, BuiltInAtomicType.STRING, ONE, null)
                        .arg(1, AnyItemType.getInstance(), STAR, null));
        // The element argument supplies serialization parameters, replacing the configuration's
        // defaults that the two-argument form uses.
        register("write", 3,
                e -> e.populate(FileWrite::new, AnyItemType.getInstance(), STAR, 8704)
                        .arg(0, BuiltInAtomicType.STRING, ONE, null)
                        .arg(1, AnyItemType.getInstance(), STAR, null)
                        .arg(2, NodeKindTest.ELEMENT, ONE, null));
        // Replaces the whole file with the binary content.
        register("write-binary", 2,
                e -> e.populate(FileWriteBinary::new, AnyItemType.getInstance(), STAR, 8704)
                        .arg(0, BuiltInAtomicType.STRING, ONE, null)
                        .arg(1, BuiltInAtomicType.BASE64_BINARY, ONE, null));
        // The integer offset makes FileWriteBinary patch bytes inside the existing file instead of
        // replacing it.
        register("write-binary", 3,
                e -> e.populate(FileWriteBinary::new, AnyItemType.getInstance(), STAR, 8704)
                        .arg(0, BuiltInAtomicType.STRING, ONE, null)
                        .arg(1, BuiltInAtomicType.BASE64_BINARY, ONE, null)
                        .arg(2, BuiltInAtomicType.INTEGER, ONE, null));
        // Overwrites the file with the string encoded as UTF-8.
        register("write-text", 2,
                e -> e.populate(FileWriteText::new, AnyItemType.getInstance(), STAR, 8704)
                        .arg(0, BuiltInAtomicType.STRING, ONE, null)
                        .arg(1, BuiltInAtomicType.STRING, ONE, null));
        // The third argument names the encoding for the written text.
        register("write-text", 3,
                e -> e.populate(FileWriteText::new, AnyItemType.getInstance(), STAR, 8704)
                        .arg(0, BuiltInAtomicType.STRING, ONE, null)
                        .arg(1, BuiltInAtomicType.STRING, ONE, null)
                        .arg(2, BuiltInAtomicType.STRING, ONE, null));
        // Each string is written followed by NEWLINE, replacing any previous file content.
        register("write-text-lines", 2,
                e -> e.populate(FileWriteTextLines::new, AnyItemType.getInstance(), STAR, 8704)
                        .arg(0, BuiltInAtomicType.STRING, ONE, null)
                        .arg(1, BuiltInAtomicType.STRING, STAR, null));
        // Same as the two-argument form but with an explicit encoding name.
        register("write-text-lines", 3,
                e -> e.populate(FileWriteTextLines::new, AnyItemType.getInstance(), STAR, 8704)
                        .arg(0, BuiltInAtomicType.STRING, ONE, null)
                        .arg(1, BuiltInAtomicType.STRING, STAR, null)
                        .arg(2, BuiltInAtomicType.STRING, ONE, null));
    }

    /**
     * Module version exposed as the decimal 1.0.
     */
    public static final BigDecimalValue VERSION = new BigDecimalValue(new BigDecimal("1.0"));
    /**
     * Both the functions registered in init and the error codes built by error share this
     * namespace.
     */
    public static final NamespaceUri NAMESPACE = NamespaceUri.EXPATH_FILE;
    public static final String PREFIX = "file";
    /**
     * Error QNames reuse the function namespace; error and handleIOError pair it with the prefix
     * "file".
     */
    public static final NamespaceUri ERROR_NAMESPACE = NAMESPACE;
    public static final String ERROR_PREFIX = "file";


    // The platform line separator
    public static final String NEWLINE =
            System.getProperty("line.separator");

    /**
     * Saxon binds the names registered in init to this namespace.
     */
    @Override
    public NamespaceUri getNamespace() {
        return NAMESPACE;
    }

    /**
     * Prefix offered when the library's functions are displayed or declared; it matches
     * ERROR_PREFIX.
     */
    @Override
    public String getConventionalPrefix() {
        return PREFIX;
    }

    /**
     * Calculate the base-dir property as defined in the EXPath File module
     */
    public static class FileBaseDir extends SystemFunction {

        /**
         * When the package is not relocatable, the static base URI cannot change, so the call is
         * folded at compile time into a literal holding the precomputed result; a failure is
         * wrapped in an ErrorExpression instead of being thrown during compilation.
         */
        @Override
        public Expression makeFunctionCall(Expression... arguments) {
            // For a relocatable package the ordinary function call is kept, so the base URI is
            // read when call runs.
            if (getRetainedStaticContext().getPackageData().isRelocatable()) {
                return super.makeFunctionCall(arguments);
            } else {
                try {
                    // Example: a static base URI of "file:/home/u/q.xq" goes through _parent and
                    // becomes the literal "/home/u/" on Unix when no symbolic links are involved.
                    GroundedValue baseURI = makeResult(getStaticBaseUriString());
                    return Literal.makeLiteral(baseURI);
                } catch (XPathException e) {
                    return new ErrorExpression(new XmlProcessingException(e));
                }
            }
        }

        @Override
        public Sequence call(XPathContext context, Sequence[] args) throws XPathException {
            return makeResult(getStaticBaseUriString());
        }

        /**
         * Maps both an unknown base URI (null) and a parent that _parent reports as null (the path
         * "/" or an IO failure while canonicalising) to the empty sequence, which is why base-dir
         * is declared OPT; otherwise it wraps the parent directory, which ends with a separator.
         */
        private static GroundedValue makeResult(String baseURI) throws XPathException {
            if (baseURI == null) {
                return EmptySequence.getInstance();
            }
            String parent = _parent(baseURI);
            if (parent == null) {
                return EmptySequence.getInstance();
            } else {
                return StringValue.makeStringValue(parent);
            }
        }
    }

    /**
     * Calculate the append property as defined in the EXPath File module
     */
    public static class FileAppend extends SystemFunction {
        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            // The path is taken as a plain string; serialize converts and checks it.
            String path = arguments[0].head().getStringValue();
            SerializationProperties params;
            // With a parameters element the handler converts it to SerializationProperties;
            // without one, append uses only method=xml and does not take the configuration
            // defaults that FileWrite uses.
            if (arguments.length > 2) {
                SerializationParamsHandler sph = new SerializationParamsHandler();
                sph.setSerializationParams((NodeInfo) arguments[2].head());
                params = sph.getSerializationProperties();
            } else {
                Properties props = new Properties();
                props.setProperty("method", "xml");
                params = new SerializationProperties(props);
            }
            // Passing append=true makes serialize open the file for appending, so the serialized
            // items follow the existing content.
            serialize(context, path, true, arguments[1], params);
            return EmptySequence.getInstance();
        }
    }

    /**
     * Calculate the append-binary property as defined in the EXPath File module
     */
    public static class FileAppendBinary extends SystemFunction {
        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            // Append-binary: writes the raw bytes of a single base64Binary value after the file's
            // current end.
            String path = arguments[0].head().getStringValue();
            try {
                File file = toFile(path);
                // Checked before opening because FileOutputStream on a directory fails with
                // FileNotFoundException, which the catch below would report as no-dir rather than
                // is-dir.
                if (file.isDirectory()) {
                    throw error("Path " + path + " is a directory", ERROR_PATH_IS_DIRECTORY);
                }
                // Append mode keeps existing bytes and creates the file if it is missing.
                FileOutputStream stream = makeFileAppendOutputStream(file);
                Base64BinaryValue contents = (Base64BinaryValue) arguments[1].head();
                stream.write(contents.getBinaryValue());
                stream.close();
            } catch (java.io.FileNotFoundException e) {
                // FileNotFoundException means the file could not be opened or created, for
                // instance when its parent directory is missing, and it is reported with the
                // no-dir code.
                throw error("Failed to create file", e, ERROR_PATH_NOT_DIRECTORY);
            } catch (java.io.IOException e) {
                throw error("Failed to write to file " + path, e, ERROR_IO);
            }
            return EmptySequence.getInstance();
        }
    }

    /**
     * Opens with the append flag set, so writes go after the current content and a missing file is
     * created; FileAppendBinary, FileAppendText, FileAppendTextLines and serialize all use it for
     * append mode.
     */
    private static FileOutputStream makeFileAppendOutputStream(File file) throws FileNotFoundException {
        return new FileOutputStream(file, true);
    }

    /**
     * Calculate the append-text property as defined in the EXPath File module
     */
    public static class FileAppendText extends SystemFunction {
        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            // Append-text: encodes a single string and adds it to the end of the file.
            String path = arguments[0].head().getStringValue();
            String contents = arguments[1].head().getStringValue();
            // UTF-8 unless a third argument is supplied.
            String encoding = "UTF-8";
            if (arguments.length > 2) {
                encoding = arguments[2].head().getStringValue();
            }
            File file = null;
            try {
                file = toFile(path);
                if (file.isDirectory()) {
                    throw error("Path " + path + " is a directory", ERROR_PATH_IS_DIRECTORY);
                }
                FileOutputStream stream = makeFileAppendOutputStream(file);
                // An unknown encoding name surfaces from newOutputStreamWriter as an
                // XPathException with the unknown-encoding code, thrown before any text is
                // written.
                Writer writer = Objects.requireNonNull(newOutputStreamWriter(stream, encoding));
                writer.write(contents);
                // Closing the writer flushes the encoder's buffered characters into the stream and
                // closes the stream; without it, text could remain unwritten.
                writer.close();
            } catch (java.io.UnsupportedEncodingException e) {
                throw error("Unsupported encoding " + encoding, ERROR_UNKNOWN_ENCODING);
            } catch (java.io.FileNotFoundException e) {
                throw error("Failed to create file", e, ERROR_PATH_NOT_DIRECTORY);
            } catch (java.io.IOException e) {
                throw error("Failed to write to file " + file.getAbsolutePath(), e, ERROR_IO);
            }
            return EmptySequence.getInstance();
        }
    }

    /**
     * Wraps the stream in a writer for the named charset; an unknown name raises
     * UnsupportedEncodingException, which handleIOError turns into an XPathException coded
     * unknown-encoding and throws itself.
     */
    private static Writer newOutputStreamWriter(OutputStream stream, String encoding) throws XPathException {
        try {
            return new OutputStreamWriter(stream, encoding);
        } catch (java.io.UnsupportedEncodingException e) {
            throw handleIOError(e);
        }
    }

    /**
     * Calculate the append-text-lines property as defined in the EXPath File module
     */
    public static class FileAppendTextLines extends SystemFunction {
        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            // Append-text-lines: appends each string of the sequence as a terminated line.
            String path = arguments[0].head().getStringValue();
            String encoding = "UTF-8";
            if (arguments.length > 2) {
                encoding = arguments[2].head().getStringValue();
            }
            File file;
            try {
                file = toFile(path);
                if (file.isDirectory()) {
                    throw error("Path " + path + " is a directory", ERROR_PATH_IS_DIRECTORY);
                }
                // The append stream is opened before the first item is read, so a missing file is
                // created even when the sequence is empty.
                Writer writer = newOutputStreamWriter(makeFileAppendOutputStream(file), encoding);
                SequenceIterator iter = arguments[1].iterate();
                Item item;
                // Every item is followed by NEWLINE, including the last: appending ("a", "b") on
                // Unix adds "a\nb\n", and a further append starts on a fresh line.
                while ((item = iter.next()) != null) {
                    writer.write(item.getStringValue());
                    writer.write(NEWLINE);
                }
                writer.close();
            } catch (java.io.UnsupportedEncodingException e) {
                throw error("Unsupported encoding " + encoding, ERROR_UNKNOWN_ENCODING);
            } catch (java.io.FileNotFoundException e) {
                throw error("Failed to create file", e, ERROR_PATH_NOT_DIRECTORY);
            } catch (java.io.IOException e) {
                throw error("Failed to write to file " + path, e, ERROR_IO);
            }
            return EmptySequence.getInstance();
        }
    }

    /**
     * Calculate the children property as defined in the EXPath File module
     */
    public static class FileChildren extends SystemFunction {
        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            // Children: returns absolute paths of the directory's immediate entries.
            List<StringValue> result = new ArrayList<>();
            String dir = arguments[0].head().getStringValue();
            // toExistingDirectory checks existence only, so the isDirectory test right after it
            // catches a path that names a plain file; both cases use the no-dir code.
            File fd = toExistingDirectory(dir);
            if (!fd.isDirectory()) {
                throw error("File " + dir + " is not a directory", ERROR_PATH_NOT_DIRECTORY);
            }
            // Entries come in the order listFiles returns them, which is not sorted. For /d
            // holding a.txt and subdirectory s, the result is "/d/a.txt" and "/d/s/", the trailing
            // separator marking directories.
            for (File file : Objects.requireNonNull(fd.listFiles())) {
                result.add(new StringValue(file.getAbsolutePath() +
                        (file.isDirectory() ? File.separator : "")));
            }
            return SequenceExtent.makeSequenceExtent(result);
        }
    }

    /**
     * Calculate the copy property as defined in the EXPath File module
     */
    public static class FileCopy extends SystemFunction {
        /**
         * Copy: copies a file or a whole directory tree, overwriting files that already exist at
         * the target.
         */
        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            File from = toFile(arguments[0].head().getStringValue());
            File to = toFile(arguments[1].head().getStringValue());
            // Directory source: an existing target directory receives a nested copy named after
            // the source, an existing target file is an error, and a missing target becomes the
            // copy itself. Copying /a to existing /b yields /b/a/...; copying /a to missing /c
            // yields /c/....
            if (from.exists() && from.isDirectory()) {
                if (to.exists()) {
                    if (!to.isDirectory()) {
                        throw error("Source is a directory but target is a file", ERROR_PATH_EXISTS);
                    }
                    to = new File(to, from.getName());
                    // mkdir creates a single directory level before copyDirectory fills it.
                    to.mkdir();
                    copyDirectory(from, to);
                } else {
                    to.mkdir();
                    copyDirectory(from, to);
                }
            } else {
                // File source copied into an existing directory keeps its own name; otherwise the
                // target path is the new file name. A source that does not exist also takes this
                // branch, and the failure from Files.copy is reported through handleIOError with
                // io-error.
                if (to.exists() && to.isDirectory()) {
                    to = new File(to, from.getName());
                }
                copyFile(from, to);
            }
            return EmptySequence.getInstance();
        }
    }

    /**
     * Calculate the create-dir property as defined in the EXPath File module
     */
    public static class FileCreateDir extends SystemFunction {
        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            // Create-dir: makes the directory and any missing ancestors.
            String path = arguments[0].head().getStringValue();
            File file = toFile(path);
            // An existing directory counts as success with nothing done; an existing file of the
            // same name is the exists error.
            if (file.exists()) {
                if (file.isDirectory()) {
                    // OK
                } else {
                    throw error("Path " + path + " already exists and is not a directory",
                            ERROR_PATH_EXISTS);
                }
            } else {
                // mkdirs creates all missing ancestors; any false result is reported with the
                // exists code, whatever the underlying cause.
                boolean result = file.mkdirs();
                if (!result) {
                    throw error("Failed to create directory " + path, ERROR_PATH_EXISTS);
                }
            }
            return EmptySequence.getInstance();
        }
    }

    /**
     * Calculate the create-temp-dir property as defined in the EXPath File module
     */
    public static class FileCreateTempDir extends SystemFunction {
        /**
         * Create-temp-dir: obtains a unique name from File.createTempFile, swaps the empty file
         * for a directory of that name, and returns its canonical path.
         */
        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            try {
                String prefix = arguments[0].head().getStringValue();
                String suffix = arguments[1].head().getStringValue();
                File test;
                if (arguments.length == 2) {
                    // createTempFile reserves a unique name by creating an empty file whose name
                    // is prefix, generated characters, then suffix.
                    test = File.createTempFile(prefix, suffix);
                } else {
                    String dir = arguments[2].head().getStringValue();
                    test = File.createTempFile(prefix, suffix, toFile(dir));
                }
                // The canonical path is captured before the placeholder file is deleted, so the
                // directory is created under exactly the reserved name, for instance
                // "<tmp>/run<digits>.d" for prefix "run" and suffix ".d".
                String path = test.getCanonicalPath();
                test.delete();
                File temp = new File(path);
                temp.mkdirs();
                // Deletion at JVM exit is registered only when the
                // EXPATH_FILE_DELETE_TEMPORARY_FILES feature is enabled in the configuration.
                deleteTempFile(context, temp);
                // The returned path is canonical and carries no trailing separator, unlike
                // temp-dir and current-dir.
                return new StringValue(temp.getCanonicalPath());
            } catch (java.io.IOException e) {
                throw handleIOError(e);
            }

        }
    }

    /**
     * Calculate the create-temp-file property as defined in the EXPath File module
     */
    public static class FileCreateTempFile extends SystemFunction {
        /**
         * Create-temp-file: creates an empty file with a unique name and returns its canonical
         * path.
         */
        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            try {
                String prefix = arguments[0].head().getStringValue();
                String suffix = arguments[1].head().getStringValue();
                File temp;
                if (arguments.length == 2) {
                    temp = File.createTempFile(prefix, suffix);
                } else {
                    String dir = arguments[2].head().getStringValue();
                    temp = File.createTempFile(prefix, suffix, toFile(dir));
                }
                // Same cleanup rule as create-temp-dir: the file is removed at JVM exit only when
                // the configuration feature is enabled.
                deleteTempFile(context, temp);
                return new StringValue(temp.getCanonicalPath());
            } catch (java.io.IOException e) {
                throw handleIOError(e);
            }
        }
    }

    /**
     * Calculate the current-dir property as defined in the EXPath File module
     */
    public static class FileCurrentDir extends SystemFunction {
        /**
         * toFile(".") is relative, so it resolves against the expath.base.directory system
         * property when set, otherwise the working directory; with that property set to /srv the
         * result is "/srv/".
         */
        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            File file = toFile(".");
            return new StringValue(file.getAbsolutePath() + (file.isDirectory() ? File.separator : ""));
        }
    }

    /**
     * Calculate the delete property as defined in the EXPath File module
     */
    public static class FileDelete extends SystemFunction {
        /**
         * Delete: removes a file or an empty directory, or a whole tree when the recursive flag is
         * true.
         */
        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            String path = arguments[0].head().getStringValue();
            // A missing path raises not-found before any deletion is attempted.
            File file = toExistingFile(path);
            boolean recurse = false;
            if (arguments.length == 2) {
                // The flag is read only for the two-argument form; the one-argument form keeps
                // recurse false.
                recurse = ((BooleanValue) arguments[1].head()).getBooleanValue();
            }
            if (!recurse) {
                // In non-recursive mode delete only empty directories.
                if (file.isDirectory() && file.list().length != 0) {
                    throw error("Cannot delete non-empty directory " + file.getAbsolutePath(), ERROR_PATH_IS_DIRECTORY);
                }
                // Outside recursive mode, failure if deletion not successful
                boolean result = file.delete();
                if (!result) {
                    throw error("Failed to delete file " + file.getAbsolutePath(),
                            ERROR_IO);
                }
            } else {
                try {
                    // deleteRecursive removes children before their parent, because a directory
                    // can only be deleted once empty.
                    deleteRecursive(file);
                } catch (java.io.IOException e) {
                    throw error("Failed to delete " + path, e, ERROR_IO);
                }
            }
            return EmptySequence.getInstance();
        }
    }

    /**
     * Calculate the dir-separator property as defined in the EXPath File module
     */
    public static class FileDirSeparator extends SystemFunction {
        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            // "/" on Unix-like systems and "\" on Windows.
            return new StringValue(File.separator);
        }
    }

    /**
     * Calculate the exists property as defined in the EXPath File module
     */
    public static class FileExists extends SystemFunction {
        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            // Existence only, regardless of whether the path is a file or a directory.
            File file = toFile(arguments[0].head().getStringValue());
            return BooleanValue.get(file.exists());
        }
    }

    /**
     * Calculate the is-dir property as defined in the EXPath File module
     */
    public static class FileIsDir extends SystemFunction {
        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            File file = toFile(arguments[0].head().getStringValue());
            // A missing path yields false rather than an error.
            return BooleanValue.get(file.exists() && file.isDirectory());
        }
    }

    /**
     * Calculate the is-file property as defined in the EXPath File module
     */
    public static class FileIsFile extends SystemFunction {
        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            File file = toFile(arguments[0].head().getStringValue());
            // isFile is false for directories, so is-file and is-dir are not both true for the
            // same path.
            return BooleanValue.get(file.exists() && file.isFile());
        }
    }

    /**
     * Calculate the last-modified property as defined in the EXPath File module
     */
    public static class FileLastModified extends SystemFunction {
        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            // Missing paths raise not-found via toExistingFile.
            File file = toExistingFile(arguments[0].head().getStringValue());
            // Milliseconds since the epoch as reported by the file system.
            long dt = file.lastModified();
            // The milliseconds become a day-time duration added to the epoch dateTime: 90000 ms
            // gives a value one minute thirty seconds after the epoch.
            return DateTimeValue.EPOCH.add(
                    DayTimeDurationValue.fromMilliseconds(dt));
        }
    }

    /**
     * Calculate the line-separator property as defined in the EXPath File module
     */
    public static class FileLineSeparator extends SystemFunction {
        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            // Returns the line.separator system property, the same value written after each line
            // by the text-lines writers.
            return new StringValue(NEWLINE);
        }
    }

    /**
     * Calculate the list property as defined in the EXPath File module
     */
    public static class FileList extends SystemFunction {
        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            // List: returns entry names relative to the given directory, optionally recursive and
            // optionally filtered by a glob pattern.
            String path = arguments[0].head().getStringValue();
            // Existence is checked by toExistingDirectory; the isDirectory test turns a plain-file
            // path into the no-dir error.
            File file = toExistingDirectory(path);
            if (!file.isDirectory()) {
                throw error("File " + path + " is not a directory", ERROR_PATH_NOT_DIRECTORY);
            }
            boolean recursive = false;
            if (arguments.length > 1) {
                // The recursion flag is read only when a second argument exists; otherwise the
                // listing is flat.
                recursive = ((BooleanValue) arguments[1].head()).getBooleanValue();
            }
            List<StringValue> result = new ArrayList<>();
            FilenameFilter filter;
            if (arguments.length > 2) {
                // The glob pattern becomes a FilenameFilter; a null filter makes listFiles return
                // every entry.
                filter = URIQueryParameters.makeGlobFilter(arguments[2].head().getStringValue());
            } else {
                filter = null;
            }
            // The empty prefix makes top-level names bare, with no leading directory or separator.
            gatherDirectoryContents(file, "", recursive, filter, result);
            return SequenceExtent.makeSequenceExtent(result);
        }

        /**
         * Helper to produce a list of the contents of a directory
         *
         * @param dir     the directory to be listed
         * @param prefix  the prefix to be added to files in this directory
         * @param recurse true if subdirectories are to be recursed
         * @param filter  filter for filenames to be included
         * @param result  a list collecting the results
         */

        private static void gatherDirectoryContents(
                File dir, String prefix,
                boolean recurse, FilenameFilter filter, List<StringValue> result) {
            // When the filter is a RegexFilter, directories additionally have to pass
            // filter2.matches on their name to be listed; plain files need only pass
            // listFiles(filter).
            URIQueryParameters.RegexFilter filter2 = filter instanceof URIQueryParameters.RegexFilter ?
                    (URIQueryParameters.RegexFilter) filter : null;
            for (File file : Objects.requireNonNull(dir.listFiles(filter))) {
                if (filter2 == null || !file.isDirectory() || filter2.matches(file.getName())) {
                    // Names are built relative to the listed root by joining the prefix and name
                    // with File.separator, and directories end with a separator: a recursive
                    // listing of /d holding s/x.txt gives "s/" and then "s/x.txt" on Unix with no
                    // filter.
                    String name = prefix.isEmpty() ? file.getName() : prefix + File.separator + file.getName();
                    if (file.isDirectory()) {
                        name += File.separator;
                    }
                    result.add(new StringValue(name));
                }
            }
            // The recursion pass uses an unfiltered listFiles, so every subdirectory is descended
            // into even if its own name fails the pattern; with "*.xml", a directory s is still
            // searched and "s/a.xml" is included. Each directory's own entries precede those of
            // its subdirectories.
            if (recurse) {
                for (File file : Objects.requireNonNull(dir.listFiles())) {
                    if (file.isDirectory()) {
                        String name = prefix.isEmpty() ? file.getName() : prefix + File.separator + file.getName();
                        gatherDirectoryContents(file, name, true, filter, result);
                    }
                }
            }
        }
    }

    /**
     * Calculate the move property as defined in the EXPath File module
     */
    public static class FileMove extends SystemFunction {
        /**
         * Move: renames a file or directory, moving it into the target when the target is an
         * existing directory.
         */
        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            // The source must exist or not-found is raised; the target is only converted.
            File from = toExistingFile(arguments[0].head().getStringValue());
            File to = toFile(arguments[1].head().getStringValue());
            if (from.isDirectory()) {
                // Directory source into an existing directory moves it inside under its own name;
                // an existing plain file as target is the exists error.
                if (to.exists()) {
                    if (!to.isDirectory()) {
                        throw error("Target of directory move exists and is not a directory",
                                ERROR_PATH_EXISTS);
                    } else {
                        // when target exists, just move the source into the target directory
                        boolean success = from.renameTo(new File(to, from.getName()));
                        if (!success) {
                            throw error("Renaming of " + from.getName() + " failed", ERROR_IO);
                        }
                    }
                } else {
                    // when target doesn't exist, we create the directory
                    // and then move each of the source files separately
                    boolean created = to.mkdirs();
                    if (!created) {
                        throw error("Creation of " + to + " failed", ERROR_IO);
                    }
                    for (File f : Objects.requireNonNull(from.listFiles())) {
                        boolean success = f.renameTo(new File(to, f.getName()));
                        if (!success) {
                            throw error("Renaming of " + f + " failed", ERROR_IO);
                        }
                    }
                }
            } else {
                // A file moved onto an existing directory keeps its own name inside it.
                if (to.isDirectory()) {
                    to = new File(to, from.getName());
                }
                // renameTo's behaviour with an existing destination depends on the platform, so an
                // existing target file is deleted first to make the rename replace it.
                if (to.exists()) {
                    boolean success = to.delete();
                    if (!success) {
                        throw error("Deletion of existing file " + to + " failed", ERROR_IO);
                    }
                }
                boolean result = from.renameTo(to);
                if (!result) {
                    throw error("Moving " + from + " to " + to + " failed ",
                            ERROR_IO);
                }
            }
            return EmptySequence.getInstance();
        }
    }

    /**
     * Calculate the name property as defined in the EXPath File module
     */
    public static class FileName extends SystemFunction {
        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            // Name: returns the last name segment of the path.
            String path = arguments[0].head().getStringValue();
            // "/" and "" are answered directly with the empty string instead of going through
            // toFile.
            if (path.equals("/") || path.equals("")) {
                return StringValue.EMPTY_STRING;
            }
            File file = toFile(path);
            // Example: "a/b/c.txt" yields "c.txt", and "a/b/" yields "b" because the relative path
            // is canonicalised, which drops the trailing separator.
            return new StringValue(file.getName());
        }
    }

    /**
     * Calculate the parent property as defined in the EXPath File module
     */
    public static class FileParent extends SystemFunction {
        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            // Parent: same rules as _parent, except that an IOException becomes an error through
            // handleIOError instead of a null result.
            String path = arguments[0].head().getStringValue();
            if (path.equals("/")) {
                return EmptySequence.getInstance();
            }
            File file = toFile(path);
            try {
                File parent = new File(file.getParent());
                // The parent is canonicalised and given a trailing separator: "/a/b/c" gives
                // "/a/b/", and a relative "x.txt" gives the base directory followed by a
                // separator.
                return new StringValue(parent.getCanonicalPath() + File.separator);
            } catch (java.io.IOException e) {
                throw handleIOError(e);
            }
        }
    }

    /**
     * Calculate the path-separator property as defined in the EXPath File module
     */
    public static class FilePathSeparator extends SystemFunction {
        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            // ":" on Unix-like systems and ";" on Windows.
            return new StringValue(File.pathSeparator);
        }
    }

    /**
     * Calculate the path-to-native property as defined in the EXPath File module
     */
    public static class FilePathToNative extends SystemFunction {
        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            // Path-to-native: returns the canonical path of an existing file or directory,
            // accepting a file: URI or a plain path.
            String path = arguments[0].head().getStringValue();
            File file = null;
            // A string starting with "file:/" is parsed as a URI and opened with the File(URI)
            // constructor; if parsing fails, file stays null and the string is handled by
            // toExistingFile below.
            if (path.startsWith("file:/")) {
                try {
                    URI uri = new URI(path);
                    file = new File(uri);
                    if (!file.exists()) {
                        throw error("No file exists at " + path, ERROR_PATH_NOT_EXIST);
                    }
                } catch (URISyntaxException e) {
                }
            }
            if (file == null) {
                file = toExistingFile(path);
            }
            try {
                // Canonicalisation removes "." and ".." segments and resolves symbolic links, so
                // "/a/./b/../c" becomes "/a/c" when that path exists.
                return new StringValue(file.getCanonicalPath());
            } catch (java.io.IOException e) {
                throw handleIOError(e);
            }
        }
    }

    /**
     * Calculate the path-to-uri property as defined in the EXPath File module
     */
    public static class FilePathToUri extends SystemFunction {

        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            // Path-to-uri: builds a file URI from a path without requiring the path to exist.
            String filePath = arguments[0].head().getStringValue();
            URI uri;
            // On Windows (separator "\"), a UNC path starting with "\\" or "//" goes through
            // Path.toUri, which keeps the server name in the URI; every other path goes through
            // toFile and File.toURI.
            if (File.separator.equals("\\") &&
                    (filePath.startsWith("\\\\") || filePath.startsWith("//"))) {
                uri = new File(filePath).toPath().toUri();
            } else {
                File file = toFile(filePath);
                // File.toURI percent-encodes characters such as spaces and ends the URI with "/"
                // when the path is an existing directory: "/tmp/a b.txt" becomes
                // "file:/tmp/a%20b.txt".
                uri = file.toURI().normalize();
            }
            return new AnyURIValue(escapeCS(uri.toString()));
        }

        private static String escapeCS(String s) {
            return s;
        }

    }

    /**
     * Calculate the read-binary property as defined in the EXPath File module
     */
    public static class FileReadBinary extends SystemFunction {
        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            // Read-binary: returns a byte range of a file as base64Binary.
            String path = arguments[0].head().getStringValue();
            // checkReadSource raises not-found for a missing path and is-dir for a directory.
            File file = checkReadSource(path);
            long offset = 0;
            if (arguments.length > 1) {
                offset = ((NumericValue) arguments[1].head()).longValue();
            }
            // The default length is the remainder after the offset: a 100-byte file with offset 10
            // reads 90 bytes; with offset 120 the length is -20, which readBinary rejects as a
            // negative length.
            long length = file.length() - offset;
            if (arguments.length > 2) {
                length = ((NumericValue) arguments[2].head()).longValue();
            }
            return readBinary(file, path, offset, length);
        }

        /**
         * Validates offset and length against the current file size, then skips to the offset and
         * reads exactly length bytes into a new buffer.
         */
        private static Base64BinaryValue readBinary(File file, String path, long offset, long length)
                throws XPathException {
            try {
                long fileLength = file.length();
                if (offset < 0) {
                    throw error("Negative offset in binary read:" + offset, ERROR_INDEX_OUT_OF_BOUNDS);
                }
                if (length < 0) {
                    throw error("Negative length in binary read:" + length, ERROR_INDEX_OUT_OF_BOUNDS);
                }
                // The range may end exactly at the end of the file: offset 90 and length 10 on a
                // 100-byte file is accepted, while length 11 is out-of-range.
                if (offset + length > fileLength) {
                    throw error("Length exceeds file length in binary read:" + (offset + length),
                            ERROR_INDEX_OUT_OF_BOUNDS);
                }
                byte[] content = new byte[(int) length];
                FileInputStream in = new FileInputStream(file);
                if (offset > 0) {
                    // skip may skip fewer bytes than requested, so the count is compared and a
                    // shortfall is reported as io-error.
                    long skipped = in.skip(offset);
                    if (skipped != offset) {
                        throw error("Error skipping content at start of binary: " + skipped +
                                " bytes skipped, but requested " + offset, ERROR_IO);
                    }
                }
                // A single read call must fill the buffer; a zero length reads nothing and returns
                // an empty binary value.
                int bytes = in.read(content, 0, (int) length);
                if (bytes != content.length) {
                    // The stream is closed before throwing so a short read does not leave the file
                    // open.
                    in.close();
                    throw error("Number of bytes read does not match file length", ERROR_IO);
                }
                in.close();
                return new Base64BinaryValue(content);
            } catch (java.io.IOException e) {
                throw error("Failed to read file " + path, e, ERROR_IO);
            }
        }
    }

    /**
     * Calculate the read-text property as defined in the EXPath File module
     */
    public static class FileReadText extends SystemFunction {
        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            // Read-text: decodes the whole file into one string.
            String path = arguments[0].head().getStringValue();
            File file = checkReadSource(path);
            String encoding = "UTF-8";
            if (arguments.length > 1) {
                encoding = arguments[1].head().getStringValue();
            }
            // The reader uses a decoder that reports malformed input, so invalid bytes for the
            // encoding raise an error rather than being replaced.
            Reader reader = Objects.requireNonNull(getInputStreamReader(file, encoding));
            try {
                // readFile is given the configuration's valid-character checker together with the
                // reader and returns the file's text.
                String result = UnparsedTextFunction.readFile(context.getConfiguration().getValidCharacterChecker(), reader).toString();
                reader.close();
                return new StringValue(result);
            } catch (XPathException e) {
                try {
                    reader.close();
                } catch (IOException e1) {
                    throw error("Failed to close file " + file.getAbsolutePath(), e, ERROR_IO);
                }
                throw error(e.getMessage(), ERROR_IO);
            } catch (IOException e) {
                try {
                    reader.close();
                } catch (java.io.IOException e1) {
                    throw error("Failed to close file " + file.getAbsolutePath(), e, ERROR_IO);
                }
                throw error("Failed to read file " + path, e, ERROR_IO);
            }
        }
    }

    /**
     * Calculate the read-text-lines property as defined in the EXPath File module
     */
    public static class FileReadTextLines extends SystemFunction {
        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            // Read-text-lines: returns the file's lines as a lazily evaluated sequence.
            String path = arguments[0].head().getStringValue();
            File file = checkReadSource(path);
            String encoding = "UTF-8";
            if (arguments.length > 1) {
                encoding = arguments[1].head().getStringValue();
            }
            // The iterator's constructor opens the reader immediately, so missing files and bad
            // encoding names fail during this call, while decoding errors appear later as lines
            // are consumed.
            return new LazySequence(new TextFileLinesIterator(file, encoding, context));
        }

    }

    /**
     * Calculate the resolve-path property as defined in the EXPath File module
     */
    public static class FileResolvePath extends SystemFunction {
        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            // Resolve-path: a relative path is resolved through toFile against the base directory;
            // for base /srv and a directory named data, the result is "/srv/data/".
            File file = toFile(arguments[0].head().getStringValue());
            return new StringValue(file.getAbsolutePath() + (file.isDirectory() ? File.separator : ""));
        }

    }

    /**
     * Calculate the size property as defined in the EXPath File module
     */
    public static class FileSize extends SystemFunction {
        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            File file = toExistingFile(arguments[0].head().getStringValue());
            // Directories report 0 rather than File.length's unspecified value for directories;
            // missing paths raise not-found through toExistingFile.
            return new Int64Value(file.isDirectory() ? 0 : file.length());
        }
    }

    /**
     * Calculate the temp-dir property as defined in the EXPath File module
     */
    public static class FileTempDir extends SystemFunction {
        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            // Uses the file.separator system property to guarantee a trailing separator: "/tmp"
            // becomes "/tmp/", and "/tmp/" is left as it is.
            String fs = System.getProperty("file.separator");
            String tmp = System.getProperty("java.io.tmpdir");
            if (!tmp.endsWith(fs)) {
                tmp += fs;
            }
            return new StringValue(tmp);
        }
    }

    /**
     * Calculate the write property as defined in the EXPath File module
     */
    public static class FileWrite extends SystemFunction {
        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            // Write: serializes the sequence to the file, replacing existing content.
            String path = arguments[0].head().getStringValue();
            Sequence contents = arguments[1];
            SerializationProperties params;
            if (arguments.length > 2) {
                SerializationParamsHandler sph = new SerializationParamsHandler();
                sph.setSerializationParams((NodeInfo) arguments[2].head());
                params = sph.getSerializationProperties();
            } else {
                // Without a parameters element, the configuration's default serialization
                // properties apply, not the fixed method=xml used by append.
                params = context.getConfiguration().obtainDefaultSerializationProperties();
            }
            // append=false makes serialize open a truncating stream.
            serialize(context, path, false, contents, params);
            return EmptySequence.getInstance();
        }
    }

    /**
     * Calculate the write-binary property as defined in the EXPath File module
     */
    public static class FileWriteBinary extends SystemFunction {
        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            // Write-binary: replaces the file, or with an offset, overwrites bytes starting at
            // that position.
            String path = arguments[0].head().getStringValue();
            // checkWriteDestination rejects a directory path and a path whose parent directory is
            // missing.
            File file = checkWriteDestination(path);
            byte[] content = ((Base64BinaryValue) arguments[1].head()).getBinaryValue();
            // Two arguments: the stream truncates the file and writes the content as its whole new
            // body.
            if (arguments.length == 2) {
                try {
                    FileOutputStream stream = new FileOutputStream(file);
                    stream.write(content);
                    stream.close();
                } catch (java.io.IOException e) {
                    throw error("Failed to write to file " + path, e, ERROR_IO);
                }
            } else {
                try {
                    // The offset form rebuilds the whole file in memory, patches the content in,
                    // and rewrites every byte.
                    long offset = ((NumericValue) arguments[2].head()).longValue();
                    if (offset < 0) {
                        throw error("Negative offset in binary write:" + offset, ERROR_INDEX_OUT_OF_BOUNDS);
                    }

                    int lb = content.length;
                    byte[] data;
                    if (file.exists()) {
                        long fileLength = file.length();
                        // An offset equal to the file length is allowed and appends; anything
                        // beyond it is out-of-range.
                        if (offset > fileLength) {
                            throw error("Offset exceeds file length in binary write:" + offset,
                                    ERROR_INDEX_OUT_OF_BOUNDS);
                        }
                        // The buffer is the larger of the old size and offset plus content length:
                        // an existing 10-byte file, offset 8 and 5 bytes of content give 13 bytes,
                        // keeping bytes 0 to 7 and replacing the rest; offset 2 with 3 bytes keeps
                        // the size at 10 and changes bytes 2 to 4.
                        data = new byte[Math.max((int) fileLength, (int) offset + lb)];
                        FileInputStream in = new FileInputStream(file);
                        // An empty file is not read, because reading an empty stream into a
                        // non-empty buffer returns -1, which would not match the length 0.
                        int bytes = fileLength == 0 ? 0 : in.read(data);
                        // One read call must return the whole existing file; a shorter read stops
                        // the write with io-error before the file is touched.
                        if (bytes != fileLength) {
                            in.close();
                            throw error("Number of bytes read does not match file length", ERROR_IO);
                        }
                        in.close();
                    } else {
                        // Reached when the file does not exist. With a missing file and offset 5,
                        // bytes 0 to 4 are zero-filled.
                        data = new byte[(int) (offset) + lb];
                    }
                    // The new content is copied over the existing bytes at the offset; bytes
                    // before the offset keep their old (or zero) values.
                    System.arraycopy(content, 0, data, (int) offset, lb);
                    // The file is reopened for truncating output and the full patched buffer is
                    // written from its start.
                    FileOutputStream stream = new FileOutputStream(file);
                    stream.write(data);
                    stream.close();
                } catch (java.io.IOException e) {
                    throw error("Failed to write to file " + path, e, ERROR_IO);
                }
            }
            return EmptySequence.getInstance();
        }
    }

    /**
     * Calculate the write-text property as defined in the EXPath File module
     */
    public static class FileWriteText extends SystemFunction {

        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            // Write-text: replaces the file's content with the encoded string.
            String path = arguments[0].head().getStringValue();
            File file = checkWriteDestination(path);
            String content = arguments[1].head().getStringValue();
            String encoding = "UTF-8";
            if (arguments.length > 2) {
                encoding = arguments[2].head().getStringValue();
            }
            try {
                // FileOutputStream without the append flag truncates an existing file.
                FileOutputStream stream = new FileOutputStream(file);
                Writer writer = newOutputStreamWriter(stream, encoding);
                writer.write(content);
                // Closing flushes the encoder's buffer into the file and releases the stream.
                writer.close();
            } catch (java.io.UnsupportedEncodingException e) {
                throw error("Unsupported encoding " + encoding, ERROR_UNKNOWN_ENCODING);
            } catch (java.io.FileNotFoundException e) {
                throw error("Failed to create file", e, ERROR_PATH_NOT_DIRECTORY);
            } catch (java.io.IOException e) {
                throw error("Failed to write to file " + file.getAbsolutePath(), e, ERROR_IO);
            }
            return EmptySequence.getInstance();
        }
    }

    /**
     * Calculate the write-text-lines property as defined in the EXPath File module
     */
    public static class FileWriteTextLines extends SystemFunction {
        @Override
        public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
            // Write-text-lines: replaces the file with the strings, each followed by NEWLINE.
            String path = arguments[0].head().getStringValue();
            File file = checkWriteDestination(path);
            SequenceIterator contents = arguments[1].iterate();
            String encoding = "UTF-8";
            if (arguments.length > 2) {
                encoding = arguments[2].head().getStringValue();
            }
            try {
                // The truncating stream is opened before the items are written, so an empty
                // sequence leaves an empty file.
                FileOutputStream stream = new FileOutputStream(file);
                Writer writer = newOutputStreamWriter(stream, encoding);
                Item i;
                // As with append-text-lines, the last line is terminated too: ("a", "b") produces
                // "a\nb\n" on Unix.
                while ((i = contents.next()) != null) {
                    writer.write(i.getStringValue());
                    writer.write(NEWLINE);
                }
                writer.close();
            } catch (java.io.UnsupportedEncodingException e) {
                throw error("Unsupported encoding " + encoding, ERROR_UNKNOWN_ENCODING);
            } catch (java.io.FileNotFoundException e) {
                throw error("Failed to create file", e, ERROR_PATH_NOT_DIRECTORY);
            } catch (java.io.IOException e) {
                throw error("Failed to write to file " + file.getAbsolutePath(), e, ERROR_IO);
            }
            return EmptySequence.getInstance();
        }
    }

    // Helper method converting a String file path into a File
    // Doesn't perform any existence checking.

    private static File toFile(String path) throws XPathException {
        // Resolution order: an absolute path is returned as is, without canonicalisation; a
        // relative string starting with "file:" is parsed as a URI; any other relative path is
        // resolved against the expath.base.directory system property when set, else the working
        // directory, and canonicalised.
        try {
            File file = new File(path);
            if (file.isAbsolute()) {
                return file;
            } else {
                boolean maybeURI = path.startsWith("file:");
                if (maybeURI) {
                    // Backslashes become slashes so Windows-style URI text parses, and getPath
                    // percent-decodes: "file:/tmp/a%20b" yields the file "/tmp/a b".
                    URI uri = new URI(path.replace("\\", "/"));
                    return new File(uri.getPath());
                } else {
                    String dir = System.getProperty("expath.base.directory");
                    if (dir != null) {
                        // Relative to the configured base: with base /srv, "data/../x.txt" becomes
                        // "/srv/x.txt".
                        return new File(dir, path).getCanonicalFile();
                    } else {
                        return file.getCanonicalFile();
                    }
                }
            }
        } catch (java.net.URISyntaxException e) {
            // Conversion errors are raised without a file: error code.
            throw new XPathException("URISyntax error in file path:" + path);
        } catch (java.io.IOException e) {
            throw new XPathException("IO error in file path:" + path);
        }
    }

    // Helper method that checks whether a file exists at the specified
    // path before converting to a File

    private static File toExistingFile(String path) throws XPathException {
        // Accepts any existing entry, file or directory; callers test the kind themselves.
        File file = toFile(path);
        if (!file.exists()) {
            throw error("No file exists at " + path, ERROR_PATH_NOT_EXIST);
        }
        return file;
    }

    // Check that the supplied source for read is acceptable

    private static File checkReadSource(String path) throws XPathException {
        // Existence is checked first, so a missing path gives not-found; an existing directory
        // then gives is-dir.
        File file = toExistingFile(path);
        if (file.isDirectory()) {
            throw error("Path " + path + " is a directory", ERROR_PATH_IS_DIRECTORY);
        }
        if (!file.exists()) {
            throw error("File not found: " + path, ERROR_PATH_NOT_EXIST);
        }
        return file;
    }

    // Check that the supplied destination for write is acceptable

    private static File checkWriteDestination(String path) throws XPathException {
        // The target itself may be missing, but it must not be a directory and its parent
        // directory must exist, otherwise the no-dir code is raised.
        File file = toFile(path);
        if (file.isDirectory()) {
            throw error("Path " + path + " is a directory", ERROR_PATH_IS_DIRECTORY);
        }
        if (!file.getParentFile().exists()) {
            throw error("Parent directory does not exist: " + path, ERROR_PATH_NOT_DIRECTORY);
        }
        return file;
    }

    // Helper method that checks to see if a directory exists at the specified
    // path before converting to a File
    private static File toExistingDirectory(String path) throws XPathException {
        // Only existence is checked here; callers add the isDirectory test and report a plain file
        // with the same no-dir code.
        File file = toFile(path);
        if (!file.exists()) {
            throw error("No directory exists at " + path, ERROR_PATH_NOT_DIRECTORY);
        }
        return file;
    }


    //-- Error codes

    private final static String ERROR_PATH_NOT_EXIST = "not-found";

    /**
     * Error codes are local names; error and handleIOError place each one in ERROR_NAMESPACE with
     * the prefix "file", giving QNames such as file:exists.
     */
    private final static String ERROR_PATH_EXISTS = "exists";

    private final static String ERROR_PATH_NOT_DIRECTORY = "no-dir";

    private final static String ERROR_PATH_IS_DIRECTORY = "is-dir";

    private final static String ERROR_UNKNOWN_ENCODING = "unknown-encoding";

    public final static String ERROR_INDEX_OUT_OF_BOUNDS = "out-of-range";

    public final static String ERROR_IO = "io-error";

    // Helper method for creating an XPathException with a specified code

    public static XPathException error(String message, String code) {
        // Builds but does not throw the exception, so callers write "throw error(...)"; the code
        // becomes a QName in the module namespace.
        XPathException e = new XPathException(message);
        e.setErrorCodeQName(new StructuredQName("file", ERROR_NAMESPACE, code));
        return e;
    }

    /**
     * Same as the two-argument form, but keeps the underlying exception as the cause.
     */
    public static XPathException error(String message, Exception cause, String code)
            throws XPathException {
        XPathException e = new XPathException(message, cause);
        e.setErrorCodeQName(new StructuredQName("file", ERROR_NAMESPACE, code));
        return e;
    }

    //-- Internal methods

    // Helper method to serialize a sequence to a file

    private static void serialize(XPathContext context,
                                  String path,
                                  boolean append,
                                  Sequence contents,
                                  SerializationProperties properties)
            throws XPathException {

        // Serializes a sequence to the file: the pipeline gets the context, the path is checked
        // and opened (appending or truncating), a receiver from the configuration's serializer
        // factory wraps the stream, every item is appended inside one document, and the receiver
        // is closed before the stream it writes to.
        SerializerFactory factory = context.getConfiguration().getSerializerFactory();
        PipelineConfiguration pipe = context.getController().makePipelineConfiguration();
        // The pipeline carries the current dynamic context so the serializer works with the same
        // evaluation context as the caller.
        pipe.setXPathContext(context);
        File file = toFile(path);
        // A directory path is rejected before opening, since FileOutputStream would otherwise fail
        // with a FileNotFoundException reported as no-dir.
        if (file.isDirectory()) {
            throw error("Path " + path + " is a directory", ERROR_PATH_IS_DIRECTORY);
        }
        OutputStream stream;
        try {
            if (append) {
                stream = EXPathFileFunctionSet.makeFileAppendOutputStream(file);
            } else {
                stream = new FileOutputStream(file);
            }
        } catch (java.io.FileNotFoundException e) {
            throw error("Failed to write to file " + path, e, ERROR_PATH_NOT_DIRECTORY);
        }
        Result result = new StreamResult(stream);
        // The receiver applies the given serialization properties, such as the output method,
        // while writing to the stream.
        Receiver sr = factory.getReceiver(result, properties, pipe);
        sr.open();
        sr.startDocument(0);
        SequenceIterator contentIter = contents.iterate();
        Item item;
        // Items are appended one at a time in sequence order between startDocument and
        // endDocument.
        while ((item = contentIter.next()) != null) {
            sr.append(item);
        }
        sr.endDocument();
        sr.close();
        try {
            // A failure while closing the stream is ignored; the serialized content has already
            // been handed to it.
            stream.close();
        } catch (java.io.IOException ioe) {
            // no action
        }
    }


    /**
     * Copy one directory to another.
     *
     * @param from the source directory
     * @param to   the target directory
     * @throws XPathException in the event of failure or certain error conditions
     */

    private static void copyDirectory(File from, File to) throws XPathException {
        // Merges the source tree into an existing target: entries already in the target but not in
        // the source are kept, directories are created where missing, and files are overwritten.
        for (File child : Objects.requireNonNull(from.listFiles())) {
            File target = new File(to, child.getName());
            if (child.isDirectory()) {
                // A plain file standing where a source subdirectory belongs is deleted and
                // replaced by a new directory before recursing.
                if (target.exists()) {
                    if (!target.isDirectory()) {
                        boolean deleteOK = target.delete();
                        if (!deleteOK) {
                            throw error("Failed to delete existing file " + target, ERROR_IO);
                        }
                        boolean mkOK = target.mkdir();
                        if (!mkOK) {
                            throw error("Failed to create new directory " + target, ERROR_IO);
                        }
                    }
                } else {
                    boolean mkOK = target.mkdir();
                    if (!mkOK) {
                        throw error("Failed to create new directory " + target, ERROR_IO);
                    }
                }
                copyDirectory(child, target);
            } else {
                // A directory standing where a source file belongs is not removed; the copy fails
                // with is-dir.
                if (target.exists() && target.isDirectory()) {
                    throw error("Cannot copy " + child.getAbsolutePath() + " because directory " +
                            target.getAbsolutePath() + " is in the way", ERROR_PATH_IS_DIRECTORY);
                }
                copyFile(child, target);
            }
        }
    }

    /**
     * Copy a single file, overwriting any existing file at the target
     *
     * @param sourceFile the source file
     * @param destFile   the target file
     * @throws XPathException in the event of failure or certain error conditions
     */

    private static void copyFile(File sourceFile, File destFile) throws XPathException {
        try {
            // Files.copy with REPLACE_EXISTING overwrites an existing target, and COPY_ATTRIBUTES
            // carries file attributes such as the last-modified time across; any IOException
            // becomes an io-error through handleIOError.
            Query.createFileIfNecessary(destFile);
            Files.copy(sourceFile.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.COPY_ATTRIBUTES);
        } catch (IOException e) {
            throw handleIOError(e);
        }
    }


    /**
     * Identify and declare a temporary file that should be marked for deletion when the run ends,
     * if the configuration property is set appropriately
     *
     * @param context the dynamic evaluation context
     * @param temp    the temporary file
     */

    private static void deleteTempFile(XPathContext context, File temp) {
        // Reads the EXPATH_FILE_DELETE_TEMPORARY_FILES configuration feature as a Boolean.
        Boolean d = context.getConfiguration().getConfigurationProperty
                (Feature.EXPATH_FILE_DELETE_TEMPORARY_FILES);
        if (d) {
            // deleteOnExit defers removal until the JVM shuts down, so the file stays usable for
            // the rest of the run.
            temp.deleteOnExit();
        }
    }

    /**
     * Recursively delete a file and all its contents
     *
     * @param file the file target
     * @throws java.io.IOException if the file could not be deleted
     */

    private static void deleteRecursive(File file) throws java.io.IOException {
        // Depth-first: children are removed before their directory, since a directory can only be
        // deleted once it is empty.
        if (file.isDirectory()) {
            for (File child : Objects.requireNonNull(file.listFiles())) {
                deleteRecursive(child);
            }
        }
        file.delete();
    }

    /**
     * Throws the exception it builds, so control never returns normally; the declared return type
     * lets callers write "throw handleIOError(e)". UnsupportedEncodingException maps to
     * unknown-encoding, and every other IOException, FileNotFoundException included, maps to
     * io-error.
     */
    private static XPathException handleIOError(IOException err) throws XPathException {
        XPathException xe = new XPathException(err);
        String localName = err instanceof UnsupportedEncodingException ? ERROR_UNKNOWN_ENCODING : ERROR_IO;
        xe.setErrorCodeQName(new StructuredQName("file", ERROR_NAMESPACE, localName));
        throw xe;
    }

    /**
     * Helper class implementing read-text-lines from a file input stream
     */

    private static class TextFileLinesIterator extends TextLinesIterator {

        /**
         * File and encoding are kept alongside the reader for the iterator's lifetime.
         */
        File file;
        String encoding;

        /**
         * Opens the file with the strict decoder and fills the inherited reader, uri and checker
         * fields; the checker is XMLCharacterData.isValid11 rather than the configuration's
         * checker used by read-text.
         */
        public TextFileLinesIterator(File file, String encoding, XPathContext context) throws XPathException {
            this.encoding = encoding;
            this.file = file;
            reader = new LineNumberReader(Objects.requireNonNull(getInputStreamReader(file, encoding)));
            uri = file.toURI();
            checker = IntPredicateLambda.of(CSharp.methodRef((IntPredicate) XMLCharacterData::isValid11));

            // The reader is passed to arrangeCleanup with the context, since it stays open while
            // the lazy sequence is consumed.
            arrangeCleanup(reader, context);

        }

    }

    /**
     * Opens the file and builds a reader whose decoder reports malformed input; the stream is
     * opened before the charset lookup, so an unknown or badly formed charset name closes it
     * before raising unknown-encoding, and a file that cannot be opened raises not-found.
     */
    private static Reader getInputStreamReader(File file, String encoding) throws XPathException {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            CharsetDecoder decoder = Charset.forName(encoding).newDecoder();
            decoder.onMalformedInput(CodingErrorAction.REPORT);
            return new InputStreamReader(in, decoder);
        } catch (java.io.FileNotFoundException e) {
            throw error("File not found: " + file.getAbsolutePath(), ERROR_PATH_NOT_EXIST);
        } catch (UnsupportedCharsetException e) {
            if (in != null) {
                try {
                    in.close();
                } catch (java.io.IOException e1) {
                    throw error("Failed to close file " + file.getAbsolutePath(), e, ERROR_IO);
                }
            }
            throw error("Unsupported encoding " + encoding, ERROR_UNKNOWN_ENCODING);
        } catch (IllegalCharsetNameException e) {
            if (in != null) {
                try {
                    in.close();
                } catch (java.io.IOException e1) {
                    throw error("Failed to close file " + file.getAbsolutePath(), e, ERROR_IO);
                }
            }
            throw error("Invalid encoding name " + encoding, ERROR_UNKNOWN_ENCODING);
        }
    }

    /**
     * Return the parent directory of a given path or null if the path is "/".
     *
     * @param path the path to be analyzed
     * @return the parent path
     * @throws net.sf.saxon.trans.XPathException if the path cannot be converted to a file
     */

    public static String _parent(String path) throws XPathException {
        // Returns null for "/" and when canonicalisation fails; otherwise the canonical parent
        // with a trailing separator, for example "/a/b.txt" gives "/a/". A relative path is first
        // resolved through toFile, so "x" gives the base directory followed by a separator.
        if (path.equals("/")) {
            return null;
        }
        File file = toFile(path);
        try {
            File parent = new File(file.getParent());
            return parent.getCanonicalPath() + File.separator;
        } catch (java.io.IOException e) {
            return null;
        }
    }

}
