package welrozo;

import foamj.Clos;
import foamj.Env;
import foamj.EnvRecord;
import foamj.Fn;
import foamj.FoamClass;
import foamj.FoamContext;
import foamj.Format;
import foamj.Globals;
import foamj.Record;
import foamj.Value;
import foamj.Word;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The runtime unit. run() sets the globals through which the other units make domains and
 * categories and find their exports. Every runtime object is a Record whose field 0 is its kind.
 */
public class runtime implements FoamClass {
    private static final int DOMAIN = 0;
    private static final int EXTENSION = 1;
    private static final int CATEGORY = 2;
    private static final int INSTANCE = 3;
    /** A lazy domain or category (init, idx) or a Rep dummy (target only). */
    private static final int FORWARD = 4;
    /** A domain's own "%": it answers as the extension the domain is part of, if any. */
    private static final int DISPATCH = 5;

    /**
     * Domain fields: 0 kind, 1 name, 2 hash, 3 to 5 the export names, types and values records, 6
     * the defaults category, 7 the parents record, 8 the dispatch the defaults are made for, 9
     * addLevel0 and then the level 1 closure it returns, 10 state (0 new, 1 level 0 run, 2 level 1
     * run), 11 the extension it is part of, 12 the defaults category's instance.
     */
    private static Format DOMAIN_FORMAT = new Format(13);
    /** Extension fields: 0 kind, 1 the extend closure, 2 the parts record. */
    private static Format EXTENSION_FORMAT = new Format(3);
    /** Category fields: 0 kind, 1 body, 2 hash closure, 3 name. */
    private static Format CATEGORY_FORMAT = new Format(4);
    /**
     * Category instance fields: 0 kind, 1 category, 2 the domain it is made for, 3 to 5 the export
     * records, 6 the parents record, 7 the parents' instances, made on first need.
     */
    private static Format INSTANCE_FORMAT = new Format(8);
    /** Forward fields: 0 kind, 1 init, 2 idx, 3 target. */
    private static Format FORWARD_FORMAT = new Format(4);
    /** Dispatch fields: 0 kind, 1 domain. */
    private static Format DISPATCH_FORMAT = new Format(2);
    /** Getter fields: 0 the closure or domain, 1 name id or idx, 2 type hash, 3 the value got. */
    private static Format GETTER_FORMAT = new Format(4);
    /** Std wrapper fields: 0 getter, 1 the wrapper closure itself. */
    private static Format STD_FORMAT = new Format(2);

    private Clos runtime_init;
    private FoamContext ctxt;
    /** Export names by id, from rtAddStrings, for messages. */
    private final Map<Integer, String> names = new HashMap<>();

    public runtime(FoamContext ctxt) {
        this.ctxt = ctxt;
        runtime_init = new Clos(null, runtimeFn);
    }

    public void run() {
        runtime_init.getProg().ocall(runtime_init.getEnv());
    }

    private Fn runtimeFn = new Fn("C0_runtime") {
        public Value ocall(Env env, Value... vals) {
            initRuntime(new Env(null, env));
            return null;
        }
    };

    private void initRuntime(Env env) {
        Globals.setGlobal("runtime", new Clos(env, noOperationFn));
        Globals.setGlobal("noOperation", new Clos(env, noOperationFn));
        Globals.setGlobal("rtConstSIntFn", new Clos(env, constSIntFn));
        Globals.setGlobal("rtConstNameFn", new Clos(env, constNameFn));
        Globals.setGlobal("rtAddStrings", new Clos(env, addStringsFn));
        Globals.setGlobal("domainMake", new Clos(env, domainMakeFn));
        Globals.setGlobal("domainAddNameFn!", new Clos(env, setFieldFn(1)));
        Globals.setGlobal("domainAddHash!", new Clos(env, setFieldFn(2)));
        Globals.setGlobal("domainMakeDispatch", new Clos(env, objectFn(DISPATCH_FORMAT, DISPATCH)));
        Globals.setGlobal("domainAddExports!", new Clos(env, addExportsFn));
        Globals.setGlobal("domainAddDefaults!", new Clos(env, addDefaultsFn));
        Globals.setGlobal("domainAddParents!", new Clos(env, setFieldFn(7)));
        Globals.setGlobal("domainMakeDummy", new Clos(env, objectFn(FORWARD_FORMAT, FORWARD)));
        Globals.setGlobal("domainFill!", new Clos(env, setFieldFn(3)));
        Globals.setGlobal("domainHash!", new Clos(env, domainHashFn));
        Globals.setGlobal("domainTestExport!", new Clos(env, testExportFn));
        Globals.setGlobal("rtDelayedGetExport!", new Clos(env, delayedGetExportFn));
        Globals.setGlobal("lazyGetExport!", new Clos(env, delayedGetExportFn));
        Globals.setGlobal("lazyForceImport", new Clos(env, forceImportFn));
        for (String shape : new String[] {"WordRetWord0", "WordWordRetWord0", "RetWord0", "WordRetNOp0",
                "WordWordRetNOp0", "WordRetNOp2"}) {
            Globals.setGlobal("stdGet" + shape, new Clos(env, stdGetFn));
        }
        Globals.setGlobal("rtDelayedInit!", new Clos(env, delayedInitFn));
        Globals.setGlobal("rtLazyDomFrInit", new Clos(env, objectFn(FORWARD_FORMAT, FORWARD)));
        Globals.setGlobal("rtLazyCatFrInit", new Clos(env, objectFn(FORWARD_FORMAT, FORWARD)));
        Globals.setGlobal("categoryMake", new Clos(env, objectFn(CATEGORY_FORMAT, CATEGORY)));
        Globals.setGlobal("categoryAddExports!", new Clos(env, addExportsFn));
        Globals.setGlobal("categoryAddParents!", new Clos(env, addParentsFn));
        Globals.setGlobal("extendMake", new Clos(env, objectFn(EXTENSION_FORMAT, EXTENSION)));
        Globals.setGlobal("extendFill!", new Clos(env, extendFillFn));
    }

    private Fn noOperationFn = new Fn("noOperation") {
        public Value ocall(Env env, Value... vals) {
            return null;
        }
    };

    private Fn constSIntFn = new Fn("rtConstSIntFn") {
        public Value ocall(Env env, Value... vals) {
            final Value constant = vals[0];
            return new Clos(env, new Fn("const") {
                public Value ocall(Env env, Value... vals) {
                    return constant;
                }
            });
        }
    };

    private Fn constNameFn = new Fn("rtConstNameFn") {
        public Value ocall(Env env, Value... vals) {
            return vals[0];
        }
    };

    private Fn addStringsFn = new Fn("rtAddStrings") {
        public Value ocall(Env env, Value... vals) {
            Word[] ids = values(vals[0]);
            Word[] strings = values(vals[1]);
            for (int i = 0; i < size(vals[0]); i++) {
                names.put(ids[i].toSInt(), text(strings[i]));
            }
            return null;
        }
    };

    private Fn domainMakeFn = new Fn("domainMake") {
        public Value ocall(Env env, Value... vals) {
            Record dom = object(DOMAIN_FORMAT, DOMAIN);
            dom.setField(9, "level", vals[0]);
            dom.setField(10, "state", Value.U.fromSInt(0));
            return dom;
        }
    };

    /**
     * Makes a runtime object of that kind whose fields from 1 on are the arguments: a dispatch
     * (domain), a lazy domain or category (init, idx), a Rep dummy (none), a category (body, hash,
     * name) or an extension (extend).
     */
    private Fn objectFn(final Format format, final int kind) {
        return new Fn("make" + kind) {
            public Value ocall(Env env, Value... vals) {
                Record r = object(format, kind);
                for (int i = 0; i < vals.length; i++) {
                    r.setField(i + 1, "", vals[i]);
                }
                return r;
            }
        };
    }

    /** Sets field i of the record given first to the value given second. */
    private Fn setFieldFn(final int i) {
        return new Fn("setField" + i) {
            public Value ocall(Env env, Value... vals) {
                ((Record) vals[0]).setField(i, "", vals[1]);
                return null;
            }
        };
    }

    /** Keeps the three records, not copies: the units fill their arrays afterwards. */
    private Fn addExportsFn = new Fn("addExports!") {
        public Value ocall(Env env, Value... vals) {
            Record self = (Record) vals[0];
            self.setField(3, "names", vals[1]);
            self.setField(4, "types", vals[2]);
            self.setField(5, "values", vals[3]);
            return null;
        }
    };

    private Fn addDefaultsFn = new Fn("domainAddDefaults!") {
        public Value ocall(Env env, Value... vals) {
            Record dom = (Record) vals[0];
            dom.setField(6, "defaults", vals[1]);
            dom.setField(8, "dispatch", vals[2]);
            return null;
        }
    };

    private Fn domainHashFn = new Fn("domainHash!") {
        public Value ocall(Env env, Value... vals) {
            return Value.U.fromSInt(domainHash(vals[0]));
        }
    };

    private Fn testExportFn = new Fn("domainTestExport!") {
        public Value ocall(Env env, Value... vals) {
            List<Value> found = new ArrayList<>();
            search(vals[0], vals[1].toSInt(), vals[2].toSInt(), false, found, new HashSet<>());
            return Value.U.fromBool(!found.isEmpty());
        }
    };

    /** A closure of no arguments that finds the export when called. */
    private Fn delayedGetExportFn = new Fn("rtDelayedGetExport!") {
        public Value ocall(Env env, Value... vals) {
            Env getterEnv = new Env(new EnvRecord(GETTER_FORMAT), env);
            getterEnv.level().setField(0, "dom", vals[0]);
            getterEnv.level().setField(1, "name", vals[1]);
            getterEnv.level().setField(2, "type", vals[2]);
            return new Clos(getterEnv, getExportFn);
        }
    };

    private Fn getExportFn = new Fn("getExport") {
        public Value ocall(Env env, Value... vals) {
            EnvRecord level = env.level();
            return find(level.getField(0, "dom"), level.getField(1, "name").toSInt(),
                        level.getField(2, "type").toSInt());
        }
    };

    private Fn forceImportFn = new Fn("lazyForceImport") {
        public Value ocall(Env env, Value... vals) {
            return Clos.fromValue(vals[0]).call();
        }
    };

    /**
     * A closure that, first called or ensured through its env, gets its target from the getter and
     * rebinds itself to it.
     */
    private Fn stdGetFn = new Fn("stdGet") {
        public Value ocall(Env env, Value... vals) {
            Env stdEnv = new Env(new EnvRecord(STD_FORMAT), env);
            Clos self = new Clos(stdEnv, stdCallFn);
            stdEnv.level().setField(0, "getter", vals[0]);
            stdEnv.level().setField(1, "self", self);
            stdEnv.setInfo(new Clos(stdEnv, stdEnsureFn));
            return self;
        }
    };

    private Fn stdCallFn = new Fn("stdCall") {
        public Value ocall(Env env, Value... vals) {
            env.ensure();
            return Clos.fromValue(env.level().getField(1, "self")).call(vals);
        }
    };

    private Fn stdEnsureFn = new Fn("stdEnsure") {
        public Value ocall(Env env, Value... vals) {
            Clos target = Clos.fromValue(Clos.fromValue(env.level().getField(0, "getter")).call());
            Clos self = Clos.fromValue(env.level().getField(1, "self"));
            self.setEnv(target.getEnv());
            self.setProg(target.getProg());
            env.setInfo(null);
            return null;
        }
    };

    /** A getter of init(idx), which it calls once. */
    private Fn delayedInitFn = new Fn("rtDelayedInit!") {
        public Value ocall(Env env, Value... vals) {
            Env getterEnv = new Env(new EnvRecord(GETTER_FORMAT), env);
            getterEnv.level().setField(0, "init", vals[0]);
            getterEnv.level().setField(1, "idx", vals[1]);
            return new Clos(getterEnv, initOnceFn);
        }
    };

    private Fn initOnceFn = new Fn("initOnce") {
        public Value ocall(Env env, Value... vals) {
            EnvRecord level = env.level();
            if (level.getField(3, "value") == null) {
                level.setField(3, "value", Clos.fromValue(level.getField(0, "init")).call(level.getField(1, "idx")));
            }
            return level.getField(3, "value");
        }
    };

    private Fn addParentsFn = new Fn("categoryAddParents!") {
        public Value ocall(Env env, Value... vals) {
            Record self = (Record) vals[0];
            self.setField(6, "parents", vals[1]);
            self.setField(7, "instances", Word.U.fromArray(new Record[size(vals[1])]));
            return null;
        }
    };

    /** Takes the parts, the base last; every other part's dispatch answers as the extension. */
    private Fn extendFillFn = new Fn("extendFill!") {
        public Value ocall(Env env, Value... vals) {
            Record extension = (Record) vals[0];
            extension.setField(2, "parts", vals[1]);
            Word[] parts = values(vals[1]);
            for (int i = 0; i < size(vals[1]) - 1; i++) {
                resolve(parts[i]).setField(11, "whole", extension);
            }
            return null;
        }
    };

    private static Record object(Format format, int kind) {
        Record r = new Record(format);
        r.setField(0, "kind", Value.U.fromSInt(kind));
        return r;
    }

    private static int kind(Record r) {
        return r.getField(0, "kind").toSInt();
    }

    /** The values array of a size/nsize/values record. */
    private static Word[] values(Value rec) {
        return (Word[]) Word.U.toArray(Word.U.fromValue(((Record) rec).getField(2, "values")));
    }

    private static int size(Value rec) {
        return ((Record) rec).getField(0, "size").toSInt();
    }

    /** The text of a NUL-terminated char array. */
    private static String text(Value chars) {
        String s = new String((char[]) Word.U.toArray(Word.U.fromValue(chars)));
        int nul = s.indexOf('\0');
        return nul < 0 ? s : s.substring(0, nul);
    }

    /** Follows lazy domains and categories, Rep dummies and dispatches to what they stand for. */
    private Record resolve(Value w) {
        Record r = (Record) w;
        while (true) {
            if (kind(r) == FORWARD) {
                if (r.getField(3, "target") == null) {
                    r.setField(3, "target", Clos.fromValue(r.getField(1, "init")).call(r.getField(2, "idx")));
                }
                r = (Record) r.getField(3, "target");
            } else if (kind(r) == DISPATCH) {
                Record dom = (Record) r.getField(1, "domain");
                r = dom.getField(11, "whole") != null ? (Record) dom.getField(11, "whole") : dom;
            } else {
                return r;
            }
        }
    }

    /** Runs a domain's addLevel0, once: it names the domain and gives its hash. */
    private void level0(Record dom) {
        if (dom.getField(10, "state").toSInt() == 0) {
            dom.setField(10, "state", Value.U.fromSInt(1));
            dom.setField(9, "level", Clos.fromValue(dom.getField(9, "level")).call(dom));
        }
    }

    /** Fills a domain or an extension when it is first needed. */
    private void force(Record r) {
        if (kind(r) == DOMAIN) {
            level0(r);
            if (r.getField(10, "state").toSInt() == 1) {
                r.setField(10, "state", Value.U.fromSInt(2));
                Clos.fromValue(r.getField(9, "level")).call(r, r.getField(2, "hash"));
            }
        } else if (kind(r) == EXTENSION && r.getField(2, "parts") == null) {
            Clos.fromValue(r.getField(1, "extend")).call(r);
        }
    }

    /** The domain that names w and gives its hash: an extension's base, with its level 0 run. */
    private Record base(Value w) {
        Record r = resolve(w);
        if (kind(r) == EXTENSION) {
            force(r);
            return base(values(r.getField(2, "parts"))[size(r.getField(2, "parts")) - 1]);
        }
        level0(r);
        return r;
    }

    private int domainHash(Value w) {
        return base(w).getField(2, "hash").toSInt();
    }

    private String domainName(Value w) {
        return text(base(w).getField(1, "name"));
    }

    /**
     * Adds to found the exports named name, of type hash type unless anyType, in lookup order: a
     * domain's own, its defaults category's instance and that instance's parents, then the
     * domain's parents; an extension's parts in order.
     */
    private void search(Value w, int name, int type, boolean anyType, List<Value> found, Set<Object> seen) {
        Record r = resolve(w);
        if (!seen.add(kind(r) == INSTANCE ? List.of(r.getField(1, "category"), r.getField(2, "dom")) : r)) {
            return;
        }
        force(r);
        if (kind(r) == EXTENSION) {
            for (int i = 0; i < size(r.getField(2, "parts")); i++) {
                search(values(r.getField(2, "parts"))[i], name, type, anyType, found, seen);
            }
            return;
        }
        scan(r, name, type, anyType, found);
        if (kind(r) == INSTANCE) {
            for (int i = 0; r.getField(6, "parents") != null && i < size(r.getField(6, "parents")); i++) {
                Record parent = parentInstance(r, i);
                if (parent != null) {
                    search(parent, name, type, anyType, found, seen);
                }
            }
            return;
        }
        if (r.getField(6, "defaults") != null) {
            search(defaultsInstance(r), name, type, anyType, found, seen);
        }
        for (int i = 0; r.getField(7, "parents") != null && i < size(r.getField(7, "parents")); i++) {
            search(values(r.getField(7, "parents"))[i], name, type, anyType, found, seen);
        }
    }

    private static void scan(Record r, int name, int type, boolean anyType, List<Value> found) {
        if (r.getField(3, "names") == null) {
            return;
        }
        Word[] ids = values(r.getField(3, "names"));
        Word[] types = values(r.getField(4, "types"));
        Word[] exports = values(r.getField(5, "values"));
        for (int i = 0; i < size(r.getField(3, "names")); i++) {
            if (ids[i] != null && ids[i].toSInt() == name && (anyType || types[i].toSInt() == type)) {
                found.add(exports[i]);
            }
        }
    }

    /** A category instance for dom, to be filled by fill once it is stored where lookups find it. */
    private static Record instance(Record cat, Value dom) {
        Record self = object(INSTANCE_FORMAT, INSTANCE);
        self.setField(1, "category", cat);
        self.setField(2, "dom", dom);
        return self;
    }

    /** Runs the category's body(self, dom), which adds the instance's exports and parents. */
    private static Record fill(Record self) {
        Record cat = (Record) self.getField(1, "category");
        Clos.fromValue(cat.getField(1, "body")).call(self, self.getField(2, "dom"));
        return self;
    }

    private Record defaultsInstance(Record dom) {
        if (dom.getField(12, "instance") == null) {
            dom.setField(12, "instance", instance(resolve(dom.getField(6, "defaults")), dom.getField(8, "dispatch")));
            fill((Record) dom.getField(12, "instance"));
        }
        return (Record) dom.getField(12, "instance");
    }

    private Record parentInstance(Record self, int i) {
        Record[] cache = (Record[]) Word.U.toArray(Word.U.fromValue(self.getField(7, "instances")));
        Word parent = values(self.getField(6, "parents"))[i];
        if (cache[i] == null && parent != null) {
            cache[i] = instance(resolve(parent), self.getField(2, "dom"));
            fill(cache[i]);
        }
        return cache[i];
    }

    /**
     * The export of that name and type hash; when none has the type hash but exactly one has the
     * name, that one. An export that is not there is an error that names it.
     */
    private Value find(Value dom, int name, int type) {
        List<Value> found = new ArrayList<>();
        search(dom, name, type, false, found, new HashSet<>());
        if (!found.isEmpty()) {
            return found.get(0);
        }
        search(dom, name, type, true, found, new HashSet<>());
        Set<Value> distinct = Collections.newSetFromMap(new IdentityHashMap<>());
        distinct.addAll(found);
        if (distinct.size() == 1) {
            return found.get(0);
        }
        throw new IllegalStateException("Export not found: " + names.getOrDefault(name, "#" + name)
                                        + " (type " + type + ") in " + domainName(dom));
    }
}
