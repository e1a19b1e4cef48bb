// Android build steps that Maven does not do by itself (run by gmavenplus in generate-sources):
// 1. resolve the AARs named in the pom (android.aars, android.testAars) with their whole graph,
//    keep the highest version of each group:artifact, unpack each AAR and put its classes.jar
//    (and libs/*.jar) on the class paths;
// 2. clean the AARs' res/ of what aapt (v1, API 29 framework) refuses;
// 3. run aapt once over the app's res and the AARs' res: R for the app's packages, resources.ap_
//    for Robolectric, and an R per AAR package holding that AAR's symbols;
// 4. make the content server stand-in's TLS store (target/stub-tls.p12) that the tests trust.
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import org.apache.maven.artifact.versioning.ComparableVersion
import org.eclipse.aether.DefaultRepositorySystemSession
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact as AetherArtifact
import org.eclipse.aether.collection.CollectRequest
import org.eclipse.aether.graph.Dependency
import org.eclipse.aether.resolution.ArtifactRequest
import org.eclipse.aether.collection.DependencyGraphTransformer
import java.util.zip.ZipFile

def props = project.properties
File base = project.basedir
File out = new File(project.build.directory)
File aarDir = new File(out, 'aars')
File gen = new File(out, 'generated-sources/r')
RepositorySystem system = session.container.lookup(RepositorySystem)
def repoSession = new DefaultRepositorySystemSession(session.repositorySession)
repoSession.dependencyGraphTransformer = { node, context -> node } as DependencyGraphTransformer // keep every version seen
def repos = project.remoteProjectRepositories

def coords = { String s -> s.split(/\s+/).findAll { it } }
def present = project.artifacts.collect { "${it.groupId}:${it.artifactId}".toString() } as Set

// ---- 1. resolve and unpack ----
def highest = { List<String> roots ->
    def req = new CollectRequest()
    roots.each { req.addDependency(new Dependency(new AetherArtifact(it.replaceFirst(/:([^:]+)$/, ':aar:$1')), 'compile')) }
    req.repositories = repos
    def root = system.collectDependencies(repoSession, req).root
    Map<String, String> best = [:]
    def seen = [] as Set
    def walk
    walk = { node ->
        node.children.each { child ->
            def a = child.artifact
            def ga = "${a.groupId}:${a.artifactId}".toString()
            if (!seen.add("${ga}:${a.version}".toString())) return
            if (!best[ga] || new ComparableVersion(a.version) > new ComparableVersion(best[ga])) best[ga] = a.version
            walk(child)
        }
    }
    walk(root)
    best
}
Map<String, String> mainDeps = highest(coords(props['android.aars']))
Map<String, String> testDeps = highest(coords(props['android.testAars'])).findAll { !mainDeps.containsKey(it.key) }

def resolve = { String ga, String v ->
    for (ext in ['aar', 'jar']) {
        try {
            def r = system.resolveArtifact(repoSession, new ArtifactRequest(new AetherArtifact("$ga:$ext:$v"), repos, null))
            return r.artifact.file
        } catch (Exception ignored) { }
    }
    null // a POM-only module
}

List<File> aars = []
def added = new LinkedHashSet(project.artifacts)
def addJar = { String g, String a, String v, String scope, String classifier, File f ->
    def handler = new DefaultArtifactHandler('jar')
    handler.addedToClasspath = true
    def art = new DefaultArtifact(g, a, v, scope, 'jar', classifier, handler)
    art.file = f
    added << art
}
[compile: mainDeps, test: testDeps].each { scope, deps ->
    deps.each { ga, v ->
        if (present.contains(ga)) return
        File f = resolve(ga, v)
        if (f == null) return
        def (g, a) = ga.split(':')
        if (!f.name.endsWith('.aar')) { addJar(g, a, v, scope, null, f); return }
        File dir = new File(aarDir, "${g}_${a}")
        File marker = new File(dir, '.unpacked')
        if (!marker.exists() || marker.text != v) {
            dir.deleteDir(); dir.mkdirs()
            new ZipFile(f).withCloseable { zip ->
                zip.entries().findAll { !it.directory }.each { e ->
                    if (e.name == 'classes.jar' || e.name.startsWith('libs/') || e.name.startsWith('res/')
                            || e.name == 'R.txt' || e.name == 'AndroidManifest.xml') {
                        File t = new File(dir, e.name)
                        t.parentFile.mkdirs()
                        t.bytes = zip.getInputStream(e).bytes
                    }
                }
            }
            cleanRes(new File(dir, 'res'))
            marker.text = v
        }
        if (new File(dir, 'classes.jar').exists()) addJar(g, a, v, scope, null, new File(dir, 'classes.jar'))
        new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }?.each {
            addJar(g, a, v, scope, 'libs-' + it.name.replace('.jar', ''), it)
        }
        aars << dir
    }
}
project.resolvedArtifacts = added

// ---- 2. what aapt v1 refuses in newer AARs' res ----
def cleanRes(File res) {
    if (!res.directory) return
    Set<String> known = frameworkAttrs()
    res.listFiles().each { d ->
        def m = d.name =~ /-v(\d+)/
        if (m.find() && (m.group(1) as int) >= 30) { d.deleteDir(); return }
    }
    Map<String, String> macros = [:]
    res.eachFileRecurse { f ->
        if (!f.name.endsWith('.xml')) return
        f.text.findAll(/(?s)<macro name="([^"]+)">(.*?)<\/macro>/) { all, n, val -> macros[n] = val.trim() }
    }
    res.eachFileRecurse { f ->
        if (!f.name.endsWith('.xml')) return
        String t = f.text
        String o = t
        boolean values = f.parentFile.name.startsWith('values')
        t = t.replaceAll(/(?s)<macro name="[^"]+">.*?<\/macro>\s*/, '')
        t = t.replaceAll(/@macro\/([A-Za-z0-9_]+)/) { all, n -> macros[n] ?: all }
        if (values) {
            t = t.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
            t = t.replaceAll(/<id name="([^"]+)"\s*>\s*<\/id>/, '<item type="id" name="$1"/>')
            t = t.replaceAll(/<dimen name="([^"]+)">([0-9.]+%)<\/dimen>/, '<item type="dimen" format="fraction" name="$1">$2</item>')
            t = t.replaceAll(/(?s)<declare-styleable[^>]*>.*?<\/declare-styleable>/) { String ds ->
                Set<String> names = [] as Set
                ds.replaceAll(/(?s)<attr\b[^>]*?name="([^"]+)"[^>]*?(\/>|>.*?<\/attr>)/) { all, n, body ->
                    if (n == 'android:lStar') return '<attr name="android_lStar"/>'
                    if (n.startsWith('android:')) {
                        if (!known.contains(n.substring(8)) || !names.add(n)) return ''
                        return "<attr name=\"$n\"/>"
                    }
                    names.add(n) ? all : ''
                }
            }
            t = t.replaceAll(/(?s)<item name="android:([A-Za-z0-9_]+)"[^>]*>.*?<\/item>/) { all, n -> known.contains(n) ? all : '' }
            t = t.replaceAll(/<item name="android:([A-Za-z0-9_]+)"[^>]*\/>/) { all, n -> known.contains(n) ? all : '' }
        } else {
            t = t.replaceAll(/"@id\//, '"@+id/')
            t = t.replaceAll(/\s+android:([A-Za-z0-9_]+)="[^"]*"/) { all, n -> known.contains(n) ? all : '' }
        }
        if (t != o) f.text = t
    }
}

Set<String> frameworkAttrs() {
    if (binding.hasVariable('knownAttrs')) return binding.getVariable('knownAttrs')
    def p = ['aapt', 'dump', 'resources', project.properties['android.frameworkRes']].execute()
    Set<String> names = [] as Set
    p.inputStream.eachLine { l -> def m = l =~ /android:attr\/([A-Za-z0-9_]+)/; if (m.find()) names << m.group(1) }
    p.waitFor()
    binding.setVariable('knownAttrs', names)
    names
}

// ---- 3. aapt ----
File manifest = new File(base, 'src/main/AndroidManifest.xml')
File appRes = new File(base, 'src/main/res')
File apk = new File(out, 'resources.ap_')
File symbols = new File(out, 'aapt')
List<File> resDirs = [appRes] + aars.collect { new File(it, 'res') }.findAll { it.directory && it.list().length > 0 }
File privateAttrs = new File(out, 'aapt-res/values/attrs.xml')
privateAttrs.parentFile.mkdirs()
privateAttrs.text = '<resources>\n    <attr name="android_lStar" format="float"/>\n</resources>\n'
resDirs << privateAttrs.parentFile.parentFile
long newest = ([manifest, base] + (appRes.directory ? [appRes] : [])).collect { File d ->
    long n = d.lastModified(); if (d.directory && d != base) d.eachFileRecurse { n = Math.max(n, it.lastModified()) }; n
}.max()
newest = Math.max(newest, new File(base, 'pom.xml').lastModified())
if (!apk.exists() || apk.lastModified() < newest || !gen.directory) {
    gen.deleteDir(); gen.mkdirs(); symbols.mkdirs()
    def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest.path,
               '-I', props['android.frameworkRes'], '-J', gen.path, '-F', apk.path,
               '--custom-package', props['android.package'], '--output-text-symbols', symbols.path,
               '--extra-packages', props['android.extraPackages']]
    File assets = new File(base, 'src/main/assets')
    if (assets.directory) cmd += ['-A', assets.path]
    resDirs.each { cmd += ['-S', it.path] }
    def p = cmd.execute()
    def err = new StringBuilder()
    p.consumeProcessOutput(err, err)
    if (p.waitFor() != 0) throw new IllegalStateException("aapt failed:\n" + err)
    // an R per AAR package with the ids aapt gave
    Map<String, String> ids = [:]
    new File(symbols, 'R.txt').eachLine { l ->
        def m = l =~ /^(int(?:\[\])?) (\w+) (\w+) (.*)$/
        if (m.matches()) ids["${m.group(2)} ${m.group(3)}".toString()] = m.group(4)
    }
    Set<String> ours = ([props['android.package']] + props['android.extraPackages'].split(':').toList()) as Set
    aars.each { dir ->
        File rtxt = new File(dir, 'R.txt')
        if (!rtxt.exists() || rtxt.length() == 0) return
        def pkg = (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)
        if (!pkg.find() || ours.contains(pkg.group(1))) return
        Map<String, List<String>> types = [:].withDefault { [] }
        rtxt.eachLine { l ->
            def m = l =~ /^(int(?:\[\])?) (\w+) (\w+) /
            if (!m.find()) return
            String v = ids["${m.group(2)} ${m.group(3)}".toString()]
            if (v == null) return
            types[m.group(2)] << (m.group(1) == 'int' ? "public static final int ${m.group(3)} = ${v};"
                    : "public static final int[] ${m.group(3)} = ${v};")
        }
        File rf = new File(gen, pkg.group(1).replace('.', '/') + '/R.java')
        if (rf.exists()) return
        rf.parentFile.mkdirs()
        rf.withWriter('UTF-8') { w ->
            w << "package ${pkg.group(1)};\n\npublic final class R {\n"
            types.each { t, fields ->
                w << "  public static final class ${t} {\n"
                fields.each { w << '    ' << it << '\n' }
                w << '  }\n'
            }
            w << '}\n'
        }
    }
}
project.addCompileSourceRoot(gen.path)
project.addCompileSourceRoot(new File(base, 'stubs/firebase').path)
project.addTestCompileSourceRoot(new File(base, 'stubs/content-server').path)

// ---- 4. the TLS store of the content server stand-in ----
File store = new File(out, 'stub-tls.p12')
if (!store.exists()) {
    out.mkdirs()
    def p = ['keytool', '-genkeypair', '-keyalg', 'RSA', '-alias', 'stub', '-storetype', 'PKCS12',
             '-keystore', store.path, '-storepass', 'changeit', '-keypass', 'changeit',
             '-dname', 'CN=content.example', '-validity', '3650',
             '-ext', 'SAN=dns:content.example,dns:files.example,dns:files.meditation-provider.example,dns:files.publisher.example'].execute()
    p.consumeProcessOutput(System.out, System.err)
    if (p.waitFor() != 0) throw new IllegalStateException('keytool failed')
}
